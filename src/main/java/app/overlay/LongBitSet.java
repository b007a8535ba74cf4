/*
 * Stores a growable bit sequence as a chain of 64-bit words: a link keeps indices 0–63 in bits and
 * passes any larger index, minus 64, to the next link. insert and removeAndShift carry the
 * boundary bit between links, so every later position moves by one. Links after the first are kind
 * 2, made on demand by allocateChild.
 */
package app.overlay;

public final class LongBitSet {

    /**
     * 1 for the ValuePair-holding head, 2 for links made by allocateChild.
     */
    public final int kind;

    public long bits;
    // Holds the next LongBitSet for kind 2, the ValuePair passed in for kind 1.
    public Object child;


    /**
     * Kind 1 keeps a ValuePair in child. bitCountBelow, and any index of 64 or more, cast child to
     * LongBitSet.
     */
    public LongBitSet(long bits, ValuePair child) {
        kind = 1;
        this.bits = bits;
        this.child = child;
    }

    public void clear(int bitIndex) {
        if (bitIndex >= 64) {
            LongBitSet next = (LongBitSet) child;
            if (next != null) {
                next.clear(bitIndex - 64);
            }
        } else {
            bits &= ~(1L << bitIndex);
        }
    }

    /**
     * Counts set bits below bitIndex along the chain; with no next link, positions of 64 or more
     * count as clear. For bits=0b1011 and bitIndex 2 the result is 2.
     */
    public int bitCountBelow(int bitIndex) {
        LongBitSet next = (LongBitSet) child;
        if(next == null) {
            if(bitIndex >= 64)
                return Long.bitCount(bits);
            return Long.bitCount(bits & ((1L << bitIndex) - 1L));
        }else {
            if(bitIndex < 64)
                return Long.bitCount(bits & ((1L << bitIndex) - 1L));
            return Long.bitCount(bits) + next.bitCountBelow(bitIndex - 64);
        }
    }

    public void allocateChild() {
        if (child == null) {
            child = new LongBitSet(2);
        }
    }

    /**
     * Reading at 64 or more creates any missing all-clear links, so a read can lengthen the chain.
     */
    public boolean get(int bitIndex) {
        if (bitIndex >= 64) {
            allocateChild();
            return ((LongBitSet) child).get(bitIndex - 64);
        } else {
            return (bits & (1L << bitIndex)) != 0;
        }
    }

    public void insert(int bitIndex, boolean value) {
        if (bitIndex < 64) {

            // Bit 63 is shifted out and carried into the next link's bit 0. For bits=0b101,
            // insert(1,true) gives 0b100<<1 | 0b1 = 0b1001, then bit 1 is set, giving 0b1011.
            boolean bit64 = (bits & (1L << 63)) != 0;
            long maskLower = (1L << bitIndex) - 1L;
            long maskUpper = ~maskLower;
            bits = (bits & maskUpper) << 1 | (bits & maskLower);

            if (value) {
                set(bitIndex);
            } else {
                clear(bitIndex);
            }

            // An existing next link must shift even for a clear carry, so later positions stay
            // aligned; a new link is made only for a set carry.
            if (bit64 || child != null) {
                allocateChild();
                ((LongBitSet) child).insert(0, bit64);
            }
        } else {
            allocateChild();
            ((LongBitSet) child).insert(bitIndex - 64, value);
        }
    }

    public boolean removeAndShift(int bitIndex) {
        if (bitIndex >= 64) {
            allocateChild();
            return ((LongBitSet) child).removeAndShift(bitIndex - 64);
        } else {
            boolean value = (bits & (1L << bitIndex)) != 0;

            bits &= ~(1L << bitIndex);
            long maskLower = (1L << bitIndex) - 1;
            long maskUpper = ~maskLower;
            // Rotating the upper part, whose bit 0 is clear, puts 0 into bit 63; the next link's
            // bit 0 then fills it.
            bits = (bits & maskLower) | Long.rotateRight(bits & maskUpper, 1);

            LongBitSet next = (LongBitSet) child;
            if (next != null) {
                if (next.get(0)) {
                    set(63);
                }
                ((LongBitSet) child).removeAndShift(0);
            }
            return value;
        }
    }

    public void clearAll() {
        bits = 0;
        LongBitSet next = (LongBitSet) child;
        if (next != null) {
            next.clearAll();
        }
    }

    public void set(int bitIndex) {
        if (bitIndex >= 64) {
            allocateChild();
            ((LongBitSet) child).set(bitIndex - 64);
        } else {
            bits |= (1L << bitIndex);
        }
    }

    @Override
    public String toString() {
        // Later links print first, then "xx", then this word in binary without leading zeros.
        switch(kind) {
            case 2:
                StringBuilder sb = new StringBuilder();
                if (child == null) {
                    sb.append(Long.toBinaryString(bits));
                } else {
                    sb.append(child.toString()).append("xx").append(Long.toBinaryString(bits));
                }
                return sb.toString();
        }
        return super.toString();
    }

    public LongBitSet(int kind) {
        this.kind = kind;
        switch(kind) {
            case 2:
                bits = 0;
        }
    }
}
