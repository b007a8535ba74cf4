/*
 * Resolves the launcher activity from the manifest, starts it with the launch intent and accepts
 * its consent dialog. It then follows the started intent into MainActivity, saving a screenshot at
 * each step. The server and both endpoint fields are set before any activity is built. The server
 * is stopped in finally, even when an assertion fails.
 */
package cn.drasano.karting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.client.ClientErrorReporter;
import app.util.AppUtils;
import backend.StubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host as a phone would: the launcher activity resolved from the manifest's
 * MAIN/LAUNCHER intent, consent agreed, MainActivity reached, against the backend stand-in.
 * PNGs: target/screens/start_1_consent.png, start_2_main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherConsentThenMain() throws Exception {
        StubServer stub = new StubServer(15, "1.0.6");
        AppUtils.updateCheckUrl = stub.url("/api/check-update");
        ClientErrorReporter.clientErrorUrl = stub.url("/api/client-error");
        Screens.installWebViewPackage();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
            // Exactly one activity must answer MAIN/LAUNCHER for this package. Its class name is
            // both set on the intent and loaded to build the activity.
            assertEquals(1, launchers.size());
            launch.setClassName(app, launchers.get(0).activityInfo.name);
            Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

            Activity consent = Robolectric.buildActivity(launcher, launch).setup().get();
            // Idling the main looper runs posted work before the latest dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Screens.save(consent, dialog, "start_1_consent");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Accepting consent must start MainActivity. That intent is then used to build it, as
            // the system would.
            Intent next = shadowOf(consent).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertTrue(main.getBridge().getWebView().getSettings().getUserAgentString().endsWith(" KartLogApp/1.0.6"));
            // The request made on MainActivity's start reaches the server off the test thread. The
            // request list is polled for up to about 10 seconds, and exactly one request is
            // expected.
            for (int i = 0; i < 200 && stub.requests.isEmpty(); i++) Thread.sleep(50);
            assertEquals(1, stub.requests.size());
            Screens.save(main, "start_2_main");
        } finally {
            stub.stop();
        }
    }
}
