package app.drawable;

import androidx.core.graphics.drawable.WrappedDrawable;

/** A drawable that wraps another one. */
public interface DrawableHolder extends WrappedDrawable {
}
