package app.input;

import android.widget.EdgeEffect;

import androidx.core.widget.EdgeEffectCompat;

/** Edge-effect pull before API 31. */
public final class EdgeEffectLegacyHelper {
    public static void onPull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        EdgeEffectCompat.onPull(edgeEffect, deltaDistance, displacement);
    }
}
