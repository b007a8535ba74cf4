package splashapi31;

import android.app.Activity;

import splash.SplashInstaller;

/** The splash screen installer used from Android 12 (API 31). */
public class SplashInstaller31 extends SplashInstaller {
    public SplashInstaller31(Activity activity) {
        super(activity);
    }
}
