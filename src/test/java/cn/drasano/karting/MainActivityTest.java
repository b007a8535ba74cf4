/*
 * Robolectric tests of the main shell's startup: its WebView user agent and client, and the
 * background update check made against a local stub server. Each test points the update-check and
 * client-error URLs at a fresh StubServer from setUp, which records every request in stub.requests
 * in arrival order. The update check's cooldown time and dismissed version live in the
 * "update_checker" preferences, which the tests seed and read through updatePrefs.
 * awaitUpdatePrompt polls because the check answers off the main thread and only shows its dialog
 * once the main looper runs.
 */
package cn.drasano.karting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import app.client.ClientErrorReporter;
import app.client.KartingWebViewClient;
import app.client.StartupTask;
import app.util.AppUtils;
import backend.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Recreated per test, so stub.requests only ever holds the current test's requests.
     */
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Must run before any MainActivity is built below, or the shell cannot load its WebView.
        Screens.installWebViewPackage();
        // Later asserts show 16 as the code stored when the prompt is dismissed and 1.0.7 as the
        // "Latest" version in the prompt.
        stub = new StubServer(16, "1.0.7");
        // Both URLs are static fields, so each test's setUp replaces the previous test's server
        // address.
        AppUtils.updateCheckUrl = stub.url("/api/check-update");
        ClientErrorReporter.clientErrorUrl = stub.url("/api/client-error");
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next setUp starts from a fresh one.
        stub.stop();
    }

    static SharedPreferences updatePrefs(Context context) {
        return context.getSharedPreferences("update_checker", Context.MODE_PRIVATE);
    }

    /** Waits for the background update check to post its prompt, then returns the dialog shown. */
    public static AlertDialog awaitUpdatePrompt() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s; returns null when no dialog appears in that time.
        // The sleep gives the background check time to answer, and idle runs whatever it posted to
        // the main thread.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void shellSetsUserAgentClientAndStartsTheUpdateCheck() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        // The shell appends its own token to the WebView's default user agent, so only the suffix
        // is checked.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" KartLogApp/1.0.6"));
        assertTrue(shadowOf(webView).getWebViewClient() instanceof KartingWebViewClient);
        Screens.save(activity, "main_shell");

        AlertDialog dialog = awaitUpdatePrompt();
        // Each recorded entry is method, path with query, then user agent; index 0 because this
        // check is the first request of the test.
        assertEquals("GET /api/check-update?versionCode=15&versionName=1.0.6 KartLogApp-Updater/1.0.6",
                stub.requests.get(0));
        assertTrue(dialog.isShowing());
        assertEquals("Current: v1.0.6\nLatest: v1.0.7",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Screens.save(activity, dialog, "main_update_dialog");
    }

    @Test
    public void noCheckWithinTheCooldown() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // A check 1 s ago is inside the cooldown; commit writes synchronously so the activity sees
        // it.
        updatePrefs(context).edit().putLong("last_check_at_ms", System.currentTimeMillis() - 1000).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Gives a check started in the background time to reach the stub before the empty
        // assertion.
        Thread.sleep(300);
        assertTrue(stub.requests.isEmpty());
    }

    @Test
    public void laterStoresTheDismissedVersionWhichSuppressesThePrompt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = updatePrefs(activity);
        // The negative button is "Later"; it records the offered version code 16 as dismissed.
        awaitUpdatePrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, prefs.getInt("dismissed_version_code", 0));

        // Clears the first prompt so the null assertion below only sees dialogs from the rerun.
        ShadowAlertDialog.reset();
        new StartupTask(activity, 4, prefs).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The rerun still asks the server, making two requests, but stays silent because 16 is the
        // dismissed version.
        assertEquals(2, stub.requests.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nonOkUpdateAnswerLeavesNoTraceAndNoPrompt() throws Exception {
        // An endpoint the stub has no answer for.
        AppUtils.updateCheckUrl = stub.url("/api/no-such-endpoint");
        // Built without setup, so no automatic check runs; the only request comes from the
        // explicit StartupTask run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        SharedPreferences prefs = updatePrefs(activity);
        new StartupTask(activity, 4, prefs).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stub.requests.size());
        // A failed check leaves last_check_at_ms at its default, so no cooldown starts.
        assertEquals(0, prefs.getLong("last_check_at_ms", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void systemLanguage() {
        android.content.res.Resources res = org.robolectric.RuntimeEnvironment
                .getApplication().getResources();
        // Robolectric's default configuration uses an English locale.
        assertEquals("en", MainActivity.getSystemLanguage(res));
    }
}
