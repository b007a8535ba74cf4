package app.view;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Whether a view is attached to a window. */
public final class OverlayTimeline {
    public static boolean isAttachedToWindow(View view) {
        return ViewCompat.isAttachedToWindow(view);
    }
}
