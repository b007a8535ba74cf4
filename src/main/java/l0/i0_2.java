package l0;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * View helper: s sets the view's importance for accessibility (ViewCompat).
 */
public final class i0_2 {
    public static void s(View view, int mode) {
        ViewCompat.setImportantForAccessibility(view, mode);
    }
}
