package app.input;

import android.widget.TextView;

/** Whether a text view includes font padding. */
public final class FontPaddingHelper {
    public static boolean isIncludeFontPadding(TextView textView) {
        return textView.getIncludeFontPadding();
    }
}
