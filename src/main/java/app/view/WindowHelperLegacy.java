package app.view;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** Window insets fitting before API 30. */
public final class WindowHelperLegacy {
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }
}
