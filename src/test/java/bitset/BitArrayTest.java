/*
 * Appends groups of 3, 5 and 8 bits and checks that they are packed most significant bit first
 * into two bytes and printed with a space before each group of 8.
 */
package bitset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitArrayTest {

    @Test
    public void appendedBitsAreWrittenMostSignificantFirst() {
        BitArray bits = new BitArray();
        bits.appendBits(0x5, 3);
        bits.appendBits(0x1F, 5);
        bits.appendBits(0xA5, 8);
        byte[] out = new byte[bits.getSizeInBytes()];
        bits.toBytes(0, out, 0, out.length);
        // 101 followed by 11111 gives 10111111, which is 0xBF, and then 10100101 is 0xA5.
        assertArrayEquals(new byte[] {(byte) 0xBF, (byte) 0xA5}, out);
        assertEquals(" X.XXXXXX X.X..X.X", bits.toString());
    }
}
