/*
 * Builds a sequence of bits packed into ints, 32 per element, with bit i stored at position i mod
 * 32 of element i/32. Bits are only ever added at the end, through appendBit, append and
 * appendBits, and each of these first calls ensureCapacity. get reads single bits, and toBytes,
 * xor and toString work on the packed data.
 */
package bitset;

import java.util.Arrays;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 *
 */
public final class BitArray implements Cloneable {

    private int[] bits;
    /**
     * size counts the appended bits, while bits.length * 32 is the capacity.
     */
    private int size;

    public BitArray() {
        this.size = 0;
        this.bits = new int[1];
    }

    BitArray(int[] bits, int size) {
        this.bits = bits;
        this.size = size;
    }

    private void ensureCapacity(int size) {
        // Grows only when the needed size exceeds the capacity, and then to exactly the ints
        // needed. For example, with one int (32 bits), asking for 33 gives createBits(33) = (33 +
        // 31) / 32 = 2 ints, with the old int copied to the front.
        if (size > bits.length << 5) {
            int[] newBits = createBits(size);
            System.arraycopy(bits, 0, newBits, 0, bits.length);
            this.bits = newBits;
        }
    }

    private static int[] createBits(int size) {
        return new int[(size + 31) / 32];
    }

    public void appendBit(boolean bit) {
        ensureCapacity(size + 1);
        if (bit) {
            // Only set bits need writing, since new ints start at zero. For example, at size 33
            // this sets bit 1 of bits[1].
            bits[size/32] |= 1 << (size & 0x1F);
        }
        size++;
    }

    public void append(BitArray other) {
        int otherSize = other.size;
        // Reserving room for all of other up front means the appendBit calls below never grow the
        // array again.
        ensureCapacity(size + otherSize);
        for (int i = 0; i < otherSize; i++) {
            appendBit(other.get(i));
        }
    }

    public void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        ensureCapacity(size + numBits);
        // Bits go in from the most significant of the numBits low bits downward, so appendBits(5,
        // 3) appends 1, 0, 1.
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) o;
        return size == other.size && Arrays.equals(bits, other.bits);
    }

    @Override
    public BitArray clone() {
        return new BitArray(this.bits.clone(), this.size);
    }

    public boolean get(int i) {
        return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
    }

    @Override
    public int hashCode() {
        return 31 * size + Arrays.hashCode(bits);
    }

    public int getSize() {
        return size;
    }

    /**
     * Rounds up, so 9 bits need 2 bytes.
     */
    public int getSizeInBytes() {
        return (size + 7) / 8;
    }

    public void toBytes(int bitOffset, byte[] array, int offset, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            int theByte = 0;
            for (int j = 0; j < 8; j++) {
                // The first bit read becomes the byte's top bit. For example, bits 1,0,1,0,0,0,0,0
                // starting at bitOffset give 0xA0.
                if (get(bitOffset)) {
                    theByte |= 1 << (7 - j);
                }
                bitOffset++;
            }
            array[offset + i] = (byte) theByte;
        }
    }

    public void xor(BitArray other) {
        if (this.size != other.size) {
            throw new IllegalArgumentException("Sizes don't match");
        }
        for (int i = 0; i < bits.length; i++) {
            bits[i] ^= other.bits[i];
        }
    }

    @Override
    public String toString() {
        // The capacity covers one character per bit plus a space before each group of 8. Set bits
        // print as X and clear bits as a dot.
        StringBuilder result = new StringBuilder(size + size / 8 + 1);
        for (int i = 0; i < size; i++) {
            if ((i & 0x07) == 0) {
                    result.append(' ');
            }
            result.append(get(i) ? 'X' : '.');

        }
        return result.toString();
    }
}
