/*
 * Holds two nullable values with value semantics. equals compares both slots with
 * Intrinsics.areEqual, hashCode combines both hashes, and toString prints them in parentheses.
 */
package core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {

    public final Object first;
    public final Object second;

    public Pair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        final Pair that = (Pair) other;
        if (!Intrinsics.areEqual(first, that.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(second, that.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final Object firstHash = this.first;
        // Null slots hash as 0. E.g. hashes 2 and 5 give 2*31+5 = 67, while the swapped pair gives
        // 5*31+2 = 157, so order matters. Large values wrap on int overflow.
        int result = (firstHash != null ? firstHash.hashCode() : 0) * 31;
        Object secondHash = second;
        result += (secondHash != null ? secondHash.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
