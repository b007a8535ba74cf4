/*
 * Drives the WebViewClient installed on MainActivity's WebView with hand-made requests, errors and
 * renderer-gone events. It checks the JSON reports the StubServer collects and what the activity
 * then shows. setUp points the update-check and client-error endpoints at a fresh server and
 * resets MainActivity's static check fields before building the activity; tearDown stops the
 * server. Reports arrive on the server off the test thread, so awaitReport polls for them. Page
 * loads and toasts appear only once the main looper is idled.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import backend.StubServer;

import cn.drasano.karting.MainActivity;
import cn.drasano.karting.Screens;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Web errors on the app's own origin: reports to the backend, fallback page, renderer recovery. */
@RunWith(RobolectricTestRunner.class)
public class KartingWebViewClientTest {
    private StubServer stub;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.installWebViewPackage();
        stub = new StubServer(15, "1.0.6");
        app.util.AppUtils.updateCheckUrl = stub.url("/api/check-update");
        ClientErrorReporter.clientErrorUrl = stub.url("/api/client-error");
        // These fields are static, so resetting them keeps state left by earlier tests out of this
        // activity's start.
        MainActivity.lastCheckTime = 0;
        MainActivity.updateCheckCount = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Builds a main-frame GET request for url with no headers, the shape the client's error
     * callbacks receive.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Polls up to 200 times at 50 ms (about 10 seconds) until count reports have arrived. It then
     * asserts exactly count, so an extra report also fails, and parses the last one.
     */
    private JSONObject awaitReport(int count) throws Exception {
        for (int i = 0; i < 200 && stub.clientErrors.size() < count; i++) Thread.sleep(50);
        assertEquals(count, stub.clientErrors.size());
        return new JSONObject(stub.clientErrors.get(count - 1));
    }

    /**
     * Reads back the client that the given activity installed on its bridge's WebView, through the
     * Robolectric shadow.
     */
    private KartingWebViewClient client(MainActivity activity) {
        return (KartingWebViewClient) shadowOf(activity.getBridge().getWebView()).getWebViewClient();
    }

    @Test
    public void loadErrorOnOwnOriginIsReportedAndShowsTheFallbackPage() throws Exception {
        WebView view = activity.getBridge().getWebView();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // The first error is on another host and must not be reported. Only the second, on the
        // app's own origin, yields the single report awaited below.
        client(activity).onReceivedError(view, mainFrame("https://cdn.other.example/x.js"), error);
        client(activity).onReceivedError(view, mainFrame("https://app.example/laps"), error);

        JSONObject report = awaitReport(1);
        assertEquals("native", report.getString("source"));
        assertEquals("net_error", report.getString("error_kind"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", report.getString("message"));
        assertEquals("https://app.example/laps", report.getString("url"));
        assertEquals(-2, report.getInt("error_code"));
        assertEquals("com.google.android.webview", report.getString("webview_package"));
        assertEquals("1.0.6", report.getString("app_version"));
        assertTrue(report.getString("user_agent").endsWith(" KartLogApp/1.0.6"));

        // The fallback page is loaded through the main looper, so it is idled before the last
        // loadDataWithBaseURL content is read.
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<html lang=\"en\">"));
        assertTrue(page.contains("Failed to load page"));
        assertTrue(page.contains("CODE -2 · net::ERR_NAME_NOT_RESOLVED"));
    }

    @Test
    public void serverErrorOnOwnOriginIsReported() throws Exception {
        WebView view = activity.getBridge().getWebView();
        // awaitReport(1) passes only if the 404 sent nothing and the 503 was reported.
        client(activity).onReceivedHttpError(view, mainFrame("https://app.example/a"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client(activity).onReceivedHttpError(view, mainFrame("https://app.example/b"),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        JSONObject report = awaitReport(1);
        assertEquals("http_error", report.getString("error_kind"));
        assertEquals("HTTP 503", report.getString("message"));
        assertEquals(503, report.getInt("error_code"));
    }

    @Test
    public void goneRendererRecreatesTwiceThenShowsAToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One-element arrays let the anonymous lifecycle callback update the current activity and
        // the creation count.
        MainActivity[] current = {activity};
        int[] created = {0};
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { current[0] = (MainActivity) a; created[0]++; }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        // Three renderer-gone events in a row, each sent to whichever activity is current. Only
        // the first says the renderer crashed.
        for (int i = 0; i < 3; i++) {
            MainActivity a = current[0];
            boolean crash = i == 0;
            assertTrue(client(a).onRenderProcessGone(a.getBridge().getWebView(), new RenderProcessGoneDetail() {
                public boolean didCrash() { return crash; }
                public int rendererPriorityAtExit() { return 0; }
            }));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Three events give two recreations. The third event shows the toast instead of recreating
        // again.
        assertEquals(2, created[0]);
        assertEquals("Page render failed. Please check your network or restart the app.", ShadowToast.getTextOfLatestToast());
        // Each of the three events sends a report. awaitReport returns the third one, which is
        // checked for its kind.
        JSONObject first = awaitReport(3);
        assertEquals("render_process_gone", first.getString("error_kind"));
    }
}
