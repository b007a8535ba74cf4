package app.drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

/** A drawable that takes a tint by itself. */
public interface TintSupportingDrawable extends TintAwareDrawable {
}
