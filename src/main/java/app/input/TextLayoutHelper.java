package app.input;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

/** Text layout calls of API 28. */
public final class TextLayoutHelper {
    public static void setFirstBaselineToTopHeight(TextView textView, int height) {
        textView.setFirstBaselineToTopHeight(height);
    }

    public static PrecomputedText.Params getParams(TextView textView) {
        return textView.getTextMetricsParams();
    }

    /** The digit strings zero to nine of the symbols. */
    public static String[] getParagraphs(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }
}
