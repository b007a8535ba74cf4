package app.input;

import android.widget.EdgeEffect;

import androidx.core.widget.EdgeEffectCompat;

/** Stretch edge-effect calls of API 31. */
public final class EdgeEffectHelper {
    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        return EdgeEffectCompat.onPullDistance(edgeEffect, deltaDistance, displacement);
    }

    public static float getDistance(EdgeEffect edgeEffect) {
        return EdgeEffectCompat.getDistance(edgeEffect);
    }
}
