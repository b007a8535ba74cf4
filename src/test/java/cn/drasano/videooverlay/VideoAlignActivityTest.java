/*
 * Tests the manual alignment screen by placing a made-up AlignData in VideoAlignActivity's static
 * field, starting it with lang "en" and driving its views: tap the lap-start point on the track
 * view, mark video times by seeking the activity's player and pressing mark, then align, nudge and
 * confirm. The track is a 100 m circle with laps of 60, 65, 58 and 62 s, so the spacing between
 * consecutive marks picks out which laps they cover. Screens are saved as PNGs under
 * target/screens, and the controller is destroyed after each test.
 */
package cn.drasano.videooverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The manual alignment screen, opened the way AnalysisActivity opens it (static AlignData + lang). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class VideoAlignActivityTest {

    /** Session lap starts (s) of the overlay track: laps of 60, 65, 58 and 62 s. */
    static final double[] LAP_STARTS = {0, 60, 125, 183, 245};

    /**
     * Kept so tearDown can destroy the activity.
     */
    ActivityController<VideoAlignActivity> controller;

    /** A 100 m circle driven once per lap, sampled every 0.5 s; each lap starts at (100, 0). */
    static AlignData overlayTrack() {
        // 245 s at two samples per second gives 490 samples, t = 0..244.5.
        int n = (int) (LAP_STARTS[LAP_STARTS.length - 1] * 2);
        float[] xs = new float[n], ys = new float[n];
        double[] times = new double[n];
        int[] laps = new int[n];
        for (int i = 0, k = 0; i < n; i++) {
            double t = i * 0.5;
            // k advances once t reaches the next lap start. t never reaches 245, so k stays at
            // most 3 and k + 1 stays inside LAP_STARTS.
            if (t >= LAP_STARTS[k + 1]) k++;
            // The angle is the fraction of the current lap times 2π. At t = 92.5 in lap 2
            // (60..125) it is 32.5 / 65 · 2π = π, giving (-100, 0).
            double a = 2 * Math.PI * (t - LAP_STARTS[k]) / (LAP_STARTS[k + 1] - LAP_STARTS[k]);
            xs[i] = (float) (100 * Math.cos(a));
            ys[i] = (float) (100 * Math.sin(a));
            times[i] = t;
            // Laps are numbered from 1.
            laps[i] = k + 1;
        }
        AlignData ad = new AlignData();
        // The file is never created, so the player has no media to decode.
        ad.videoUri = Uri.fromFile(new File("target/align-test/onboard.mp4"));
        ad.trackXs = xs;
        ad.trackYs = ys;
        ad.times = times;
        ad.laps = laps;
        return ad;
    }

    VideoAlignActivity launch(AlignData ad) {
        // Must be set before buildActivity. A null here makes the activity cancel at once, as the
        // last test checks.
        VideoAlignActivity.alignData = ad;
        Intent it = new Intent(RuntimeEnvironment.getApplication(), VideoAlignActivity.class);
        it.putExtra("lang", "en");
        // setup runs the activity through create, start and resume, so views are laid out before
        // the taps.
        controller = Robolectric.buildActivity(VideoAlignActivity.class, it).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** Taps the track view where it draws the lap start point (100, 0). */
    static void tapLapStart(VideoAlignActivity a) {
        View v = a.findViewById(R.id.alignTrackPick);
        // A 20 dp padding on each side. The track fits a square of the smaller side minus both
        // paddings, and (100, 0) is drawn at that square's right edge, at the vertical centre.
        float pad = 20 * v.getResources().getDisplayMetrics().density;
        float fit = Math.min(v.getWidth(), v.getHeight()) - 2 * pad;
        float x = v.getWidth() / 2f + fit / 2f, y = v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, then up 50 ms later at the same point, makes a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Puts the activity's own player at a video time (no media decodes here), then taps the mark button. */
    static void markAt(VideoAlignActivity a, long ms) {
        a.player.seekTo(ms);
        a.findViewById(R.id.alignMarkBtn).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Advances the main looper by one second, so UI updates posted by clicks run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void png(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Marks that repeat laps 2 and 3 (65 s, 58 s) align to lap 2's start; nudge; confirm returns the offset. */
    @Test
    public void markAlignNudgeConfirm() throws Exception {
        VideoAlignActivity a = launch(overlayTrack());
        tapLapStart(a);
        assertEquals("Step 2: In the video, mark when the car passes this point on consecutive laps (at least 3, don't skip)",
                text(a, R.id.alignStepHint));
        // After one frame step from 14.967 s the first mark lists as 0:15.00. The marks 80 s and
        // 138 s follow 65 s and 58 s later, which matches laps 2 and 3, so 0:15.00 is lap 2's
        // start at 60 s and the offset is 60 - 15 = 45.
        a.player.seekTo(14_967);
        a.findViewById(R.id.alignFrameNext).performClick();
        a.findViewById(R.id.alignMarkBtn).performClick();
        markAt(a, 80_000);
        markAt(a, 138_000);
        a.findViewById(R.id.alignSlow).performClick();
        // One press switches to half speed; both the label and the player's speed reflect it.
        assertEquals("0.5×", text(a, R.id.alignSlow));
        assertEquals(0.5f, a.player.getPlaybackParameters().speed, 0f);
        idle();
        LinearLayout list = a.findViewById(R.id.alignMarkList);
        assertEquals(3, list.getChildCount());
        assertEquals("0:15.00", ((TextView) list.getChildAt(0).findViewById(R.id.markTime)).getText().toString());
        assertTrue(a.findViewById(R.id.alignDoBtn).isEnabled());
        png(a, "video_align_step1_marks.png");

        a.findViewById(R.id.alignDoBtn).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stepConfirmRoot).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.stepMarkRoot).getVisibility());
        assertEquals(45.0, a.offset, 1e-6);
        assertEquals("Offset +45.00s", text(a, R.id.alignOffsetText));
        assertEquals("0:15.00", text(a, R.id.alignVtime2));
        png(a, "video_align_step2_confirm.png");

        // One nudge adds a step that the result reports as 0.033 s, shown rounded as +45.03.
        a.findViewById(R.id.alignNudgePlus).performClick();
        assertEquals("Offset +45.03s", text(a, R.id.alignOffsetText));
        a.findViewById(R.id.alignPerfectBtn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The offset comes back in the align_offset_s extra.
        assertEquals(45.033, shadowOf(a).getResultIntent().getDoubleExtra("align_offset_s", 0), 1e-9);
    }

    /** Two marks leave Align disabled with the at-least-3 hint; three marks that fit no laps give the no-match hint. */
    @Test
    public void tooFewOrMismatchedMarksShowTheHint() throws Exception {
        VideoAlignActivity a = launch(overlayTrack());
        tapLapStart(a);
        markAt(a, 15_000);
        // The second mark is 65 s after the first, which fits a lap, but two marks are still too
        // few.
        markAt(a, 80_000);
        assertFalse(a.findViewById(R.id.alignDoBtn).isEnabled());
        assertEquals("Marked 2 times · At least 3 times · consecutive, no skipped laps", text(a, R.id.alignProgress));

        // 100 s is 20 s after the previous mark, which fits no lap length, so Align stays on the
        // mark step with a hint and a toast.
        markAt(a, 100_000);
        a.findViewById(R.id.alignDoBtn).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stepMarkRoot).getVisibility());
        assertTrue(text(a, R.id.alignStepHint), text(a, R.id.alignStepHint).startsWith("No match"));
        assertTrue(text(a, R.id.alignStepHint).contains("Marked 3/5."));
        assertEquals("Try one more mark (don't skip laps)", ShadowToast.getTextOfLatestToast());
        png(a, "video_align_no_match_hint.png");
    }

    /** Back in step 2 returns to step 1; back in step 1 cancels; no AlignData cancels at once. */
    @Test
    public void backReturnsToMarkStepThenCancels() {
        VideoAlignActivity a = launch(overlayTrack());
        tapLapStart(a);
        markAt(a, 15_000);
        markAt(a, 80_000);
        markAt(a, 138_000);
        a.findViewById(R.id.alignDoBtn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stepConfirmRoot).getVisibility());
        // The first back only leaves the confirm step, and the activity keeps running.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stepMarkRoot).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.stepConfirmRoot).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        controller.destroy();

        // Launching without AlignData finishes at once with RESULT_CANCELED and a toast.
        VideoAlignActivity b = launch(null);
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertEquals("Align data missing", ShadowToast.getTextOfLatestToast());
    }
}
