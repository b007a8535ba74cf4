package app.input;

import android.widget.TextView;

import java.util.Locale;

/** Text view locale and direction. */
public final class TextViewHelper {
    public static Locale getText(TextView textView) {
        return textView.getTextLocale();
    }

    public static int getTextDirectionFlag(TextView textView) {
        return textView.getLayoutDirection();
    }

    public static int getTextDirection(TextView textView) {
        return textView.getTextDirection();
    }
}
