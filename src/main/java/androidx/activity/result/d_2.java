package androidx.activity.result;

import android.graphics.Paint;

/** String building helpers. */
public final class d_2 {
    public static String n(String a, String b) {
        return a + b;
    }

    public static String f(String a, String b, String c) {
        return a + b + c;
    }

    /** Sets the colour of paint and returns a new Paint with the given flags. */
    public static Paint b(Paint paint, int color, int flags) {
        paint.setColor(color);
        return new Paint(flags);
    }

    public static String g(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String c(int value, String prefix) {
        return prefix + value;
    }
}
