/*
 * Holds one BitMatrix as the target block. The limit, flag, mode and count setters accept values
 * but store nothing, so only setTarget affects what getTarget returns.
 */
package app.aztec;

import com.google.zxing.common.BitMatrix;

public final class Selector {
    private BitMatrix target;
    
    
    /**
     * @return 対象となるBLOCK
     */
    public BitMatrix getTarget() {
        return target;
    }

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
    public void setTarget(final BitMatrix block) {
        this.target = block;
    }
    
    public void setCount(final int size) {
        // 値は保持しない
    }
}
