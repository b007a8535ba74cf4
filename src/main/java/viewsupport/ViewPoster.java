package viewsupport;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Runs a runnable on a view's next animation frame after a delay. */
public final class ViewPoster {
    public static void postDelayed(View view, Runnable action, long delayMillis) {
        ViewCompat.postOnAnimationDelayed(view, action, delayMillis);
    }
}
