/*
 * Segment that appends one value of a fixed bit width to the output; emit ignores the byte array.
 */
package app.aztec;

import bitset.BitArray;

final class BitField extends Segment {
    /** 出力する値とそのビット数 */
    private final short value, bits;
    
    /**
     * @param value 出力する値
     * @param bits ビット数
     */
    BitField(Segment children, final int value, final int bits) {
        super(children);

        this.value = (short) value;
        this.bits = (short) bits;
    }
    
    @Override
    void emit(final BitArray bits, final byte[] bytes) {
        bits.appendBits(this.value, this.bits);
    }

    @Override
    public String toString() {
        // Setting the bit just above the width keeps leading zeros, and substring(1) then drops
        // that bit. Value 5 with 4 bits gives 10101, shown as <0101>.
        String bm = Integer.toBinaryString((this.value & ((1 << this.bits) - 1)) | (1 << this.bits) | (1 << this.bits));

        return "<" + bm.substring(1) + ">";
    }
}
