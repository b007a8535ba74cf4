/*
 * Runs the update flow from the prompt MainActivity shows on start, against a StubServer that
 * announces a newer version. Pressing the positive button either opens the installing store's page
 * or queues an APK download. Completing the download then starts an install intent through the
 * FileProvider. setUp only points the update check at the server. updateNow builds the activity,
 * waits for the prompt, clicks it and idles the main looper so the click's work runs.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import app.util.AppUtils;
import backend.StubServer;

import cn.drasano.karting.MainActivity;
import cn.drasano.karting.MainActivityTest;
import cn.drasano.karting.Screens;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update dialog → Update Now → store deep link, or download → install through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private StubServer stub;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.installWebViewPackage();
        stub = new StubServer(16, "1.0.7");
        AppUtils.updateCheckUrl = stub.url("/api/check-update");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void updateNow() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.awaitUpdatePrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateNowOpensTheInstallingStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An install source is recorded for the app here, and the store link is expected. The next
        // test records none and takes the download path.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        updateNow();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=cn.drasano.karting", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateNowDownloadsTheApkAndInstallsItWhenComplete() throws Exception {
        updateNow();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = 0;
        // Finds the download id by scanning registered receivers for the DownloadCompleteReceiver,
        // which holds the queued request's id. id stays 0 if none is found.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof DownloadCompleteReceiver) id = ((DownloadCompleteReceiver) w.broadcastReceiver).downloadId;
        }
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(stub.url("/download/karting-1.0.7.apk"), shadowOf(request).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        // The stand-in serves the file the download asks for.
        java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(shadowOf(request).getUri().toString()).openConnection();
        assertEquals(200, get.getResponseCode());
        assertEquals("application/vnd.android.package-archive", get.getContentType());

        // The APK is created by hand in the external Downloads directory under the name the
        // install URI points to. createNewFile returns false, failing the test, if the file
        // already exists.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "karting-update-v1.0.7.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // The request is marked successful before the broadcast, so the receiver sees a completed
        // download for this id.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install data is a content URI under the fileprovider authority's downloads path with
        // the same file name. Read permission must be granted so the installer can open it.
        assertEquals("content://cn.drasano.karting.fileprovider/downloads/karting-update-v1.0.7.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
