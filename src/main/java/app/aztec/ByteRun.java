/*
 * Segment that copies a span of the input byte array into the bit stream, each byte as 8 bits,
 * preceded by 5-bit 31 markers and length fields.
 */
package app.aztec;

import bitset.BitArray;

final class ByteRun extends Segment {
    /** 開始位置 */
    private final short start;
    /** バイト数 */
    private final short length;
    
    ByteRun(Segment children, final int value, final int range) {
        super(children);

        this.start = (short) value;
        this.length = (short) range;
    }
    
    @Override
    public void emit(final BitArray bits, byte[] bytes) {
        for (int i = 0; i < this.length; i++) {
            // Runs of up to 62 bytes get a second header at byte 31. With 40 bytes, the first
            // header carries 31 and the second carries 9. Longer runs get one header with the
            // length minus 31 in 16 bits.
            if ((i == 0 || (i == 31 && this.length <= 62))) {
                bits.appendBits(31, 5);

                if (this.length > 62) {
                    bits.appendBits(this.length - 31, 16);
                } else {
                    if (i == 0) {
                        bits.appendBits(Math.min(this.length, 31), 5);
                    } else {
                        bits.appendBits(this.length - 31, 5);
                    }
                }
            }
            bits.appendBits(bytes[this.start + i], 8);
        }
    }
    
    @Override
    public String toString() {
        return "<"+this.start+"::"+(this.start+this.length-1)+">";
    }
}
