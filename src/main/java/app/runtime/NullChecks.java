package app.runtime;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's parameter null check, name first. */
public final class NullChecks {
    public static void checkParameter(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
