package androidx.media3.exoplayer.source.mediaparser;

import android.view.WindowInsetsController;

/** Outlined API 30 call of the immersive mode: hidden system bars come back on a swipe only. */
public final class b_2 {
    private b_2() {}

    public static void t(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
