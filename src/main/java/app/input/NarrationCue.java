package app.input;

import android.widget.TextView;

/** Line-breaking settings of a text view (API 23). */
public final class NarrationCue {
    public static int getBreakStrategy(TextView textView) {
        return textView.getBreakStrategy();
    }

    public static int getHyphenationFrequency(TextView textView) {
        return textView.getHyphenationFrequency();
    }
}
