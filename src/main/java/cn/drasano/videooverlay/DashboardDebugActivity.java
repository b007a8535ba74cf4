/*
 * Renders a LapTimerView offscreen in four preset states, saves each as a PNG in a dash_debug
 * folder under the app's external files directory, then closes itself. onCreate makes one
 * saveStateImage call per state, in order. Each call builds a fresh view, sets its public fields,
 * forces measure and layout at a fixed 2340x1010 size and draws it into a bitmap. The activity
 * shows no UI of its own.
 */
package cn.drasano.videooverlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.overlay.LapTimerView;

import java.io.File;
import java.io.FileOutputStream;

public class DashboardDebugActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Images are named from each tag, e.g. 1_noline.png; a rerun overwrites them because
        // FileOutputStream truncates an existing file.
        File outDir = new File(getExternalFilesDir(null), "dash_debug");
        if (!outDir.exists()) outDir.mkdirs();

        // 1. Not started
        saveStateImage(outDir, "1_noline",
                false, false, false,
                0, 0,
                0, 0,
                -1, -1, 0f);

        // 2. Running, no baseline yet
        saveStateImage(outDir, "2_baseline",
                true, true, false,
                1, 12345,
                200, 0,
                -1, -1, 64f);

        // 3. Has baseline, delta negative (ahead)
        saveStateImage(outDir, "3_ahead",
                true, true, true,
                2, 32500,
                850, -340,
                33240, 32100, 88f);

        // 4. Delta positive (behind)
        saveStateImage(outDir, "4_behind",
                true, true, true,
                3, 45680,
                1240, 680,
                32100, 32100, 102f);

        Log.i("DashDebug", "rendered 4 states → " + outDir);
        finish();
    }

    public final void saveStateImage(File dir, String tag,
                                boolean started, boolean running, boolean hasBaseline,
                                int lapIndex, long curLapMs,
                                double dist, long deltaMs,
                                long lastLapMs, long bestLapMs, float speed) {

        // A new view for each state keeps the fields set for one image from leaking into the next.
        LapTimerView view = new LapTimerView(this);
        view.showSpeed = true;
        view.dimmed = false;
        view.speed = speed;
        view.started = started;
        view.lapRunning = running;
        view.lapIndex = lapIndex;
        view.currentLapMillis = curLapMs;
        view.distanceMeters = dist;
        view.deltaMillis = deltaMs;
        view.hasBaseline = hasBaseline;
        view.lastLapMillis = lastLapMs;
        view.bestLapMillis = bestLapMs;
        view.invalidate();

        // The view is never attached to a window, so it is measured with EXACTLY specs and laid
        // out by hand. Without this, its width and height would stay 0 while it draws into the
        // bitmap.
        int w = 2340, h = 1010;
        view.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));

        // A failed write is only logged, and onCreate goes on to the remaining states. The bitmap
        // is recycled either way, freeing its pixel buffer before the next state allocates
        // another.
        try (FileOutputStream fos = new FileOutputStream(new File(dir, tag + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Log.e("DashDebug", "save " + tag + " failed", e);
        }
        bmp.recycle();
    }
}
