package app.view;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** Window insets fitting on API 30 and later. */
public final class WindowHelperApi30 {
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }
}
