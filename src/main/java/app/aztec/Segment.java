/*
 * Abstract base of a chain that runs backward: each segment holds only its predecessor, which is
 * fixed at construction.
 */
package app.aztec;

import bitset.BitArray;

/**
 * One piece of an encoded bit sequence, linked to the piece before it; emit appends its bits.
 */
abstract class Segment {
    /** 直前のSegment */
    private final Segment previous;

    Segment(Segment previous) {
        this.previous = previous;
    }

    abstract void emit(BitArray bits, byte[] bytes);
}
