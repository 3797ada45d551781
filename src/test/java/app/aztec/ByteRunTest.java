/*
 * Checks how ByteRun.emit writes a range of a byte array as a header and a count followed by the
 * raw bytes. It also checks how runs longer than 31 bytes are split or given a longer count. A
 * local read helper decodes bit fields from the result.
 */
package app.aztec;

import static org.junit.Assert.assertEquals;

import bitset.BitArray;

import org.junit.Test;

public class ByteRunTest {

    @Test
    public void emitWritesHeaderThenTheBytesOfItsRange() {
        BitArray bits = new BitArray();
        // The range begins at index 1 and covers 2 bytes, so the leading 0x00 is left out.
        new ByteRun(null, 1, 2).emit(bits, new byte[] {0x00, 0x41, (byte) 0xFF});

        // 11111 (31), 00010 (2 bytes), 01000001, 11111111
        assertEquals(26, bits.getSize());
        assertEquals(31, read(bits, 0, 5));
        assertEquals(2, read(bits, 5, 5));
        assertEquals(0x41, read(bits, 10, 8));
        assertEquals(0xFF, read(bits, 18, 8));
    }

    @Test
    public void runsOver31BytesGetASecondHeaderAndOver62ALongCount() {
        BitArray bits = new BitArray();
        new ByteRun(null, 0, 40).emit(bits, new byte[40]);
        // 5+5 header, 31 bytes, 5+5 header, 9 bytes
        assertEquals(10 + 31 * 8 + 10 + 9 * 8, bits.getSize());
        // 258 is 10 header bits plus 31 bytes × 8, where the second header starts; its count at
        // 263 is the remaining 9 bytes.
        assertEquals(31, read(bits, 5, 5));
        assertEquals(31, read(bits, 258, 5));
        assertEquals(9, read(bits, 263, 5));

        bits = new BitArray();
        new ByteRun(null, 0, 100).emit(bits, new byte[100]);
        // 5-bit header and 16-bit count of 100 - 31, then 100 bytes
        assertEquals(5 + 16 + 100 * 8, bits.getSize());
        assertEquals(31, read(bits, 0, 5));
        // At 100 bytes the count takes 16 bits and holds 100 − 31 = 69.
        assertEquals(69, read(bits, 5, 16));
    }

    /**
     * Reads count bits starting at from and shifts each one in, so the first bit read becomes the
     * most significant.
     */
    private static int read(BitArray bits, int from, int count) {
        int value = 0;
        for (int i = from; i < from + count; i++) {
            value = (value << 1) | (bits.get(i) ? 1 : 0);
        }
        return value;
    }
}
