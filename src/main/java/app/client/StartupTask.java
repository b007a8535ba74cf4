package app.client;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import app.util.AppUtils;

import cn.drasano.karting.MainActivity;

/**
 * Runnable of the app's start, chosen by mode: 3 loads the fallback HTML page arg into the
 * WebView target; 4 runs the update check for the MainActivity target with the preferences arg.
 */
public final class StartupTask implements Runnable {
    public final Object target;
    public final int mode;
    public final Object arg;

    public StartupTask(Object target, int mode, Object arg) {
        this.target = target;
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (mode) {
            case 3:
                ((WebView) target).loadDataWithBaseURL(null, (String) arg, "text/html", "UTF-8", null);
                return;
            case 4:
                // checkForUpdate leaves its network and JSON errors to its caller.
                try {
                    AppUtils.checkForUpdate((MainActivity) target, (SharedPreferences) arg);
                } catch (Throwable t) {
                    Log.w("UpdateChecker", "checkForUpdate failed", t);
                }
                return;
            default:
        }
    }
}
