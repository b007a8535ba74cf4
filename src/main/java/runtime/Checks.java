package runtime;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's equality and null checks. */
public final class Checks {
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }
}
