/*
 * Checks that BitField.emit appends fields in sequence, each as its value in its given bit count,
 * most significant bit first.
 */
package app.aztec;

import static org.junit.Assert.assertEquals;

import bitset.BitArray;

import org.junit.Test;

public class BitFieldTest {

    @Test
    public void emitAppendsValueInItsBitCountMostSignificantFirst() {
        BitArray bits = new BitArray();
        // A null first argument makes this field start the chain; the next field takes it as its
        // predecessor.
        BitField first = new BitField(null, 5, 4);
        first.emit(bits, null);
        new BitField(first, 2, 3).emit(bits, null);

        // 0101 then 010
        assertEquals(" .X.X.X.", bits.toString());
    }
}
