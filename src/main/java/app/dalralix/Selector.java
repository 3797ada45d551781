package app.dalralix;

import bitset.BitBlock;

/**
 * Only the target block is kept; the other setters accept a value and discard it.
 */
public final class Selector {
    private BitBlock target;
    
    
    /**
     * @return 対象となるBLOCK
     */
    public BitBlock getTarget() {
        return target;
    }

    /**
     * Accepted for callers but ignored.
     */
    public void setLimit(final int size) {
        // 値は保持しない
    }
    
    public void setFlag(boolean value) {
        // 値は保持しない
    }
    
    public void setMode(int value) {
        // 値は保持しない
    }
    
    /**
     * 対象を設定する。
     * 
     * @param block 対象となるBLOCK
     */
    public void setTarget(final BitBlock block) {
        this.target = block;
    }
    
    public void setCount(final int size) {
        // 値は保持しない
    }
}
