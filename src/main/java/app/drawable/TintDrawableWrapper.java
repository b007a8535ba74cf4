package app.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/** Wraps a drawable so it can be tinted, on the platform's DrawableWrapper. */
public class TintDrawableWrapper extends DrawableWrapper implements DrawableHolder {
    public Drawable wrapped;
    public Drawable.ConstantState state;

    public TintDrawableWrapper() {
        super(null);
    }

    public Drawable.ConstantState createState() {
        return wrapped == null ? null : wrapped.getConstantState();
    }

    @Override
    public Drawable getWrappedDrawable() {
        return wrapped;
    }

    @Override
    public void setWrappedDrawable(Drawable drawable) {
        wrapped = drawable;
        setDrawable(drawable);
    }

    /** The platform wrapper needs no set-up. */
    public static void ensureInitialized() {
    }
}
