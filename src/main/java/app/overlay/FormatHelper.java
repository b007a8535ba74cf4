package app.overlay;

import com.google.common.base.Strings;

/** Guava's lenient %s formatting. */
public final class FormatHelper {
    public static String format(String template, Object arg) {
        return Strings.lenientFormat(template, arg);
    }
}
