package app.input;

import android.icu.text.DecimalFormatSymbols;

import java.util.Locale;

/** Number symbols of a locale. */
public final class PrecomputedTextHelper {
    public static DecimalFormatSymbols toSpanned(Locale locale) {
        return DecimalFormatSymbols.getInstance(locale);
    }
}
