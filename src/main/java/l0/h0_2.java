package l0;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * View helper: a tells whether the view has a click listener (ViewCompat).
 */
public final class h0_2 {
    public static boolean a(View view) {
        return ViewCompat.hasOnClickListeners(view);
    }
}
