package splash;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

/**
 * Installs androidx's splash screen on an activity, before its super.onCreate. The library picks
 * the Android 12+ or the older implementation itself.
 */
public class SplashInstaller {
    public final Activity activity;

    public SplashInstaller(Activity activity) {
        this.activity = activity;
    }

    public void install() {
        SplashScreen.installSplashScreen(activity);
    }
}
