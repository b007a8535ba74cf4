package app.overlay;

import com.google.common.base.Strings;

/**
 * Argument checks of TrackUtils. format fills %s placeholders (Guava's lenient format).
 */
final class Checks {
    static String format(String template, Object... args) {
        return Strings.lenientFormat(template, args);
    }

    static void checkNonNegative(String role, long value) {
        if (value < 0) {
            throw new IllegalArgumentException(role + " (" + value + ") must be >= 0");
        }
    }
}
