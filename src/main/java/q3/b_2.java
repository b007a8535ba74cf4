package q3;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable helper: n0 wraps a drawable for tinting (DrawableCompat).
 */
public final class b_2 {
    public static Drawable n0(Drawable drawable) {
        return DrawableCompat.wrap(drawable);
    }
}
