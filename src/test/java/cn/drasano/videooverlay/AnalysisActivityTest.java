/*
 * Robolectric tests of AnalysisActivity on synthetic session files. setUp writes analysis.json and
 * overlay.json into a cache directory, starts a StubServer whose URL the intent passes as apiBase
 * (map tiles are requested from it), and registers VideoProvider under the videos.test authority
 * for content URIs. Video tests write small MP4 files byte by byte, with a GoPro-style GPMF track
 * or a DJI-style protobuf meta track whose GPS fixes follow the same track() as the session, and
 * hand them over through pickVideo. Matching runs off the main thread, so tests poll
 * SessionAssocStore with waitFor. The expected labels, offsets and times in the assertions all
 * follow from LAPS, track() and sectorTimes.
 */
package cn.drasano.videooverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;

import backend.StubServer;
import cn.drasano.videooverlay.views.MapView;
import cn.drasano.videooverlay.views.SpeedChartView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * AnalysisActivity started the way VideoOverlayPlugin.openAnalysisActivity starts it. The session:
 * 3 laps on an ellipse around (22.5, 113.9): L1 10..70 s (warmup), L2 70..128 s (best), L3
 * 128..190 s (invalid); overlay events every second with video time = session time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AnalysisActivityTest {
    /**
     * Used as projection centre in analysis.json and as the origin the fake GPS fixes are
     * converted from.
     */
    private static final double LAT0 = 22.5, LON0 = 113.9;
    /**
     * Start and end session seconds of each lap; lap times 60, 58 and 62 s give the labels
     * 1:00.00, 58.000s and 1:02.00.
     */
    private static final double[][] LAPS = {{10, 70}, {70, 128}, {128, 190}};
    /**
     * Session id that keys the stored video association and appears in tile URLs.
     */
    private static final String SID = "s42";

    private final Context app = RuntimeEnvironment.getApplication();
    private File dir;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The same directory across tests; the session files are rewritten each time.
        dir = new File(app.getCacheDir(), "analysis-test");
        dir.mkdirs();
        writeSessionFiles();
        server = new StubServer(16, "1.0.7");
        // Static, because Robolectric creates the provider instance; it must be set before any
        // content URI is resolved.
        VideoProvider.dir = dir;
        Robolectric.setupContentProvider(VideoProvider.class, "videos.test");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensWithLapDropdownMapChartAndSatelliteTiles() throws Exception {
        AnalysisActivity a = open(analysisUri());
        Spinner laps = a.findViewById(R.id.lapDropdown);
        assertEquals(3, laps.getCount());
        // L1 carries phase warmup, L2 the best lap star, L3 is_valid false.
        assertEquals("L1 (warmup)   1:00.00", laps.getItemAtPosition(0));
        assertEquals("L2 \u2605 BEST   58.000s", laps.getItemAtPosition(1));
        assertEquals("L3 (invalid)   1:02.00", laps.getItemAtPosition(2));
        // The best lap is selected on open.
        assertEquals(1, laps.getSelectedItemPosition());
        // No video is associated yet, so the picker overlay is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyPickerOverlay).getVisibility());

        // Tiles are asked for while the map draws; the answer is drawn on the next frame.
        View root = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // This first draw only queues tile requests; the tiles appear once fetched and drawn
        // again.
        root.draw(new Canvas(screen));
        TileFetcher fetcher = ReflectionHelpers.getField(a, "tileFetcher");
        // Waits until a tile is cached and no request is pending.
        waitFor(() -> fetcher.tileCache.size() > 0 && fetcher.pendingUrls.isEmpty());
        // Tiles come at zoom 17 under the session id, with the tile fetcher's own user agent.
        assertTrue(server.requests.get(0).matches("GET /r/s42/tiles/17/\\d+/\\d+\\.png KartingAndroid/Tile"));
        root.draw(new Canvas(screen));
        MapView map = a.findViewById(R.id.mapView);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        // A pixel 3 px inside the map's top-left corner, in window coordinates matching the screen
        // bitmap.
        int pixel = screen.getPixel(at[0] + 3, at[1] + 3);
        // Green channel must exceed red by more than 40, e.g. 0xFF208020 has green 128 and red 32
        // and passes.
        assertTrue("tile green under the map: " + Integer.toHexString(pixel),
                (pixel >> 8 & 0xFF) > (pixel >> 16 & 0xFF) + 40);
        File png = new File("target/screens/analysis.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The back button finishes the screen.
        a.findViewById(R.id.backButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickedLapIsShownAndChartDragSeeksThePlayer() throws Exception {
        AnalysisActivity a = open(analysisUri());
        Spinner laps = a.findViewById(R.id.lapDropdown);
        laps.setSelection(2);
        idle();
        SpeedChartView chart = a.findViewById(R.id.chartView);
        MapView map = a.findViewById(R.id.mapView);
        // absoluteLapIdx is the 1-based lap number, so position 2 in the dropdown is lap 3 in both
        // views.
        assertEquals(3, ((LapTrace) ReflectionHelpers.getField(chart, "lap")).absoluteLapIdx);
        assertEquals(3, ((LapTrace) ReflectionHelpers.getField(map, "lap")).absoluteLapIdx);
        // Picking a lap moves the player to its start, 128 s as 128000 ms.
        assertEquals(128000, AnalysisActivity.getPlayer(a).getCurrentPosition());

        // Dragging the chart playhead to the middle of the plot seeks into the lap; a paused video stays paused.
        AnalysisActivity.getPlayer(a).pause();
        float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
        // Down and up at the same point act as a tap in the middle of the plot.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        long pos = AnalysisActivity.getPlayer(a).getCurrentPosition();
        // The seek lands between L3's start and end, 128 and 190 s.
        assertTrue("seek into L3: " + pos, pos > 128000 && pos < 190000);
        assertFalse(AnalysisActivity.getPlayer(a).getPlayWhenReady());
    }

    @Test
    public void replayWithoutVideoFollowsItsSeekBar() throws Exception {
        ActivityController<AnalysisActivity> c = controller(analysisUri());
        AnalysisActivity a = c.get();
        // segTwoView hides the video container and shows the replay bar that runs without video.
        a.findViewById(R.id.segTwoView).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.videoContainer).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.noVideoPlayBar).getVisibility());
        SeekBar seek = a.findViewById(R.id.noVideoSeekBar);
        // 500 of 1000 is half of the 190 s session: 95 s, inside L2.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        idle();
        // 95 s shows as 1:35 and the 190 s session as 3:10.
        assertEquals("1:35 / 3:10", ((TextView) a.findViewById(R.id.noVideoTimeDisplay)).getText().toString());
        // 95 s lies in L2 (70..128 s), so the dropdown follows to position 1.
        assertEquals(1, ((Spinner) a.findViewById(R.id.lapDropdown)).getSelectedItemPosition());
        // Play switches the button to the pause glyph.
        a.findViewById(R.id.noVideoPlayBtn).performClick();
        assertEquals("\u275a\u275a", ((TextView) a.findViewById(R.id.noVideoPlayBtn)).getText().toString());
        // Once the screen is gone, its replay clock stops.
        c.pause().stop().destroy();
        TextView time = a.findViewById(R.id.noVideoTimeDisplay);
        String shown = time.getText().toString();
        // The clock reads wall time, so real time passes before the looper runs.
        Thread.sleep(1100);
        // Without the sleep no wall time would pass, and an unstopped clock would not visibly move
        // either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void badAnalysisJsonShowsTheDataLoadFailure() throws Exception {
        File bad = new File(dir, "bad.json");
        // Truncated JSON that cannot parse.
        Files.write(bad.toPath(), "{\"laps\": [".getBytes(StandardCharsets.UTF_8));
        AnalysisActivity a = open(Uri.fromFile(bad).toString());
        TextView status = a.findViewById(R.id.extractStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The status line carries this prefix followed by the parse failure's text.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Data load failed: "));
    }

    @Test
    public void goProVideoMatchesIsStoredAndRefusesDualModeWithOneLap() throws Exception {
        // GPMF GPS along the session track from 20 s to 60 s, behind a non-GPMF meta track.
        File mp4 = new File(dir, "gopro.mp4");
        // 41 fixes, one per second of session time 20..60.
        Files.write(mp4.toPath(), goProMp4(20, 60));
        // Robolectric's retriever returns only registered metadata; 40000 ms matches the 40 s of
        // fixes.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mp4.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
        AnalysisActivity a = open(analysisUri());
        pickVideo(a, Uri.fromFile(mp4));
        waitFor(() -> SessionAssocStore.current(app, SID) != null);
        SessionAssoc stored = SessionAssocStore.current(app, SID);
        assertEquals("gopro", stored.method);
        // Video time 0 is session time 20 s, the first fix, within 1 s.
        assertEquals(20.0, stored.syncOffsetS, 1.0);
        assertEquals(Uri.fromFile(mp4).toString(), stored.videoUri);
        Spinner laps = a.findViewById(R.id.lapDropdown);
        assertEquals("L2 \u2605 BEST (no video)   58.000s", laps.getItemAtPosition(1));

        // Only L1 has video: dual mode is refused.
        a.findViewById(R.id.segDualVideo).performClick();
        // With only one lap covered, the toast refuses dual mode and the second container stays
        // hidden.
        assertEquals("Dual-video comparison needs \u22652 valid laps with video", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.videoContainer2).getVisibility());

        // A lap without video pauses and shows the coverage notice.
        laps.setSelection(2);
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.noVideoCoverageOverlay).getVisibility());
        // The notice names the lap and its 62 s lap time.
        assertEquals("L3  1:02.00", ((TextView) a.findViewById(R.id.noCoverageDetail)).getText().toString());
    }

    @Test
    public void pickedLapOfAVideoStartedBeforeTheLogPlaysAtItsVideoTime() throws Exception {
        // The camera started 15 s before the log: GPS from session time -15 s, overlap from 15 s of video.
        File mp4 = new File(dir, "early.mp4");
        // 206 fixes from session time -15 to 190; the registered duration 205000 ms matches.
        Files.write(mp4.toPath(), goProMp4(-15, 190));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mp4.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "205000");
        AnalysisActivity a = open(analysisUri());
        pickVideo(a, Uri.fromFile(mp4));
        waitFor(() -> SessionAssocStore.current(app, SID) != null);
        idle();
        double offset = SessionAssocStore.current(app, SID).syncOffsetS;
        // A negative offset: the video starts before the log.
        assertEquals(-15.0, offset, 1.0);

        ((Spinner) a.findViewById(R.id.lapDropdown)).setSelection(0);
        idle();
        // The frame playing is L1's start (session time 10 s) in the file, and the playhead follows it there.
        ExoPlayer player = AnalysisActivity.getPlayer(a);
        Timeline.Window window = player.getCurrentTimeline().getWindow(0, new Timeline.Window());
        // Window start plus player position is the position in the file; L1 starts at session 10
        // s, so (10 - (-15)) * 1000 = 25000 ms, within 1 ms.
        assertEquals((10 - offset) * 1000, window.getPositionInFirstPeriodMs() + player.getCurrentPosition(), 1);
        // One tick moves the chart playhead to the player's position, which at lap start is
        // distance 0.
        AnalysisActivity.tickSingle(a);
        assertEquals(0f, (float) ReflectionHelpers.getField(a.findViewById(R.id.chartView), "playheadDistM"), 0.5f);
    }

    @Test
    public void djiVideoMatchesAndIsLoadedAgainOnReopen() throws Exception {
        // Fixes from session time 40 to 100 s, exactly on track.
        Files.write(new File(dir, "dji.mp4").toPath(), djiMp4(40, 100, 0));
        // Picked as a content URI, so the fingerprint is built from VideoProvider's display name
        // and size.
        Uri video = Uri.parse("content://videos.test/dji.mp4");
        ActivityController<AnalysisActivity> first = controller(analysisUri());
        pickVideo(first.get(), video);
        waitFor(() -> SessionAssocStore.current(app, SID) != null);
        SessionAssoc stored = SessionAssocStore.current(app, SID);
        assertEquals("dji", stored.method);
        assertEquals(40.0, stored.syncOffsetS, 1.0);
        // Fingerprint is display name and byte size joined by "|".
        assertEquals("dji.mp4|" + new File(dir, "dji.mp4").length(), stored.fingerprint);
        // Destroying the first screen before reopening shows that the stored association alone
        // restores the video.
        first.pause().stop().destroy();

        AnalysisActivity again = open(analysisUri());
        assertEquals(View.GONE, again.findViewById(R.id.emptyPickerOverlay).getVisibility());
        assertEquals(video, ReflectionHelpers.getField(again, "currentVideoUri"));
        Spinner laps = again.findViewById(R.id.lapDropdown);
        // L3 (128..190 s) lies outside the 40..100 s of video.
        assertEquals("L3 (invalid) (no video)   1:02.00", laps.getItemAtPosition(2));

        // L1 and L2 have video: sector 1 of the best lap against L1, corners from the overlay.
        again.findViewById(R.id.segDualVideo).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.videoContainer2).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.mapView).getVisibility());
        // Sector S1 times are 20.0, 19.1 and 20.5 s for laps 1..3, so L2 is the reference at 19.10
        // and L1 the comparison at 20.00.
        assertEquals("Ref L2 \u00b7 19.10s fastest", ((TextView) again.findViewById(R.id.dualRefLabel)).getText().toString());
        assertEquals("Cmp L1 \u00b7 20.00s \u25be", ((TextView) again.findViewById(R.id.dualCmpPick)).getText().toString());
        // Stepping to the next corner shows T1, taken from the overlay events marked as corners.
        again.findViewById(R.id.dualCornerNext).performClick();
        TextView corner = again.findViewById(R.id.dualCornerChip);
        assertEquals(View.VISIBLE, corner.getVisibility());
        assertEquals("T1", corner.getText().toString());
    }

    @Test
    public void videoFromElsewhereAsksForAnotherOne() throws Exception {
        File mp4 = new File(dir, "elsewhere.mp4");
        // Shifted 0.05 degrees north, about 5566 m at 111320 m per degree, so the track does not
        // match.
        Files.write(mp4.toPath(), djiMp4(40, 100, 0.05));
        AnalysisActivity a = open(analysisUri());
        pickVideo(a, Uri.fromFile(mp4));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u26a0 Wrong video for this session", shadowOf(dialog).getTitle().toString());
        // A rejected video is not stored.
        assertNull(SessionAssocStore.current(app, SID));
    }

    @Test
    public void videoWithoutGpsGoesToAlignmentAndTakesItsOffset() throws Exception {
        File mp4 = new File(dir, "nogps.mp4");
        // A moov box with no tracks: no GPS data of any kind.
        Files.write(mp4.toPath(), box("moov", new byte[0]));
        AnalysisActivity a = open(analysisUri());
        pickVideo(a, Uri.fromFile(mp4));
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult[] align = new ShadowActivity.IntentForResult[1];
        // A one-element array, because the lambda cannot assign a local variable.
        waitFor(() -> (align[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals(VideoAlignActivity.class.getName(), align[0].intent.getComponent().getClassName());
        assertEquals("en", align[0].intent.getStringExtra("lang"));
        assertEquals(Uri.fromFile(mp4), VideoAlignActivity.alignData.videoUri);

        // Answers the alignment screen with the chosen offset, which is stored unchanged.
        shadow.receiveResult(align[0].intent, Activity.RESULT_OK, new Intent().putExtra("align_offset_s", 33.5));
        idle();
        SessionAssoc stored = SessionAssocStore.current(app, SID);
        assertEquals("no_gps_aligned", stored.method);
        assertEquals(33.5, stored.syncOffsetS, 1e-9);
        assertEquals(View.GONE, a.findViewById(R.id.emptyPickerOverlay).getVisibility());
    }

    // ---- helpers ----

    private String analysisUri() {
        return Uri.fromFile(new File(dir, "analysis.json")).toString();
    }

    private ActivityController<AnalysisActivity> controller(String analysisPath) {
        // The extras VideoOverlayPlugin.openAnalysisActivity puts on its intent.
        Intent intent = new Intent(app, AnalysisActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("sessionId", SID)
                .putExtra("sessionTitle", "Evening session")
                .putExtra("sessionDurationS", 190.0)
                .putExtra("analysisJsonPath", analysisPath)
                .putExtra("videoOverlayJsonPath", Uri.fromFile(new File(dir, "overlay.json")).toString())
                .putExtra("lang", "en")
                .putExtra("apiBase", server.url("/"));
        // setup runs create, start and resume; the idle below flushes what those steps posted.
        ActivityController<AnalysisActivity> c = Robolectric.buildActivity(AnalysisActivity.class, intent).setup();
        idle();
        return c;
    }

    private AnalysisActivity open(String analysisPath) {
        return controller(analysisPath).get();
    }

    private static void pickVideo(AnalysisActivity a, Uri uri) {
        a.findViewById(R.id.pickVideoBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The pick button must launch the document picker; the reply carries the URI and the read
        // grant flags.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 10 ms, about 15 s; each round idles the main looper so results
        // posted from background work run.
        for (int i = 0; i < 1500; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("timed out");
    }

    /** Session position (metres east/north of the centre) and speed at session time t. */
    private static double[] track(double t) {
        // Picks the last lap whose start is at or before t; p is the fraction of that lap, and an
        // ellipse of 150 m east by 80 m north is driven once per lap. Speed 60 + 25cos(4πp) runs
        // 35..85 km/h, slowest at p 0.25 and 0.75. E.g. t = 40 gives lap 1, p = 0.5, position
        // (-150, 0), speed 85. Before 10 s p is negative and after 190 s it exceeds 1.
        double start = LAPS[0][0], len = LAPS[0][1] - LAPS[0][0];
        for (double[] lap : LAPS) if (t >= lap[0]) { start = lap[0]; len = lap[1] - lap[0]; }
        double p = (t - start) / len;
        return new double[]{150 * Math.cos(2 * Math.PI * p), 80 * Math.sin(2 * Math.PI * p),
                60 + 25 * Math.cos(4 * Math.PI * p), p};
    }

    private static int lapAt(double t) {
        // 1-based number of the last lap starting at or before t; -1 before 10 s, and 3 for any t
        // from 128 s on.
        for (int i = LAPS.length - 1; i >= 0; i--) if (t >= LAPS[i][0]) return i + 1;
        return -1;
    }

    private void writeSessionFiles() throws Exception {
        // best_lap_idx 1 goes with the L2 star label and the initial selection of position 1.
        JSONObject analysis = new JSONObject()
                .put("session", new JSONObject().put("projection_center_latlon", new JSONArray().put(LAT0).put(LON0)))
                .put("best_lap_idx", 1);
        JSONArray laps = new JSONArray(), traces = new JSONArray();
        String[] phases = {"warmup", "racing", "racing"};
        for (int i = 0; i < LAPS.length; i++) {
            double s = LAPS[i][0], e = LAPS[i][1];
            laps.put(new JSONObject().put("index", i + 1).put("start_t_s", s).put("end_t_s", e)
                    .put("lap_time_s", e - s).put("is_valid", i < 2).put("phase", phases[i]));
            JSONArray ts = new JSONArray(), xs = new JSONArray(), ys = new JSONArray(), vs = new JSONArray();
            // One sample per whole second from start to end inclusive, with t_s relative to the
            // lap start.
            for (double t = s; t <= e; t++) {
                // Keeps the end sample inside this lap; at t = e track would switch to the next
                // lap with p = 0.
                double[] p = track(Math.min(t, e - 1e-6));
                ts.put(t - s); xs.put(p[0]); ys.put(p[1]); vs.put(p[2]);
            }
            traces.put(new JSONObject().put("lap", i + 1).put("t_s", ts).put("x_m", xs).put("y_m", ys).put("v_kmh", vs));
        }
        JSONArray sectors = new JSONArray();
        // Indexed [sector][lap]: row k holds sector k's time for laps 1..3.
        double[][] sectorTimes = {{20.0, 19.1, 20.5}, {20.2, 19.4, 21.0}, {19.8, 19.5, 20.5}};
        for (int k = 0; k < 3; k++) {
            JSONArray perLap = new JSONArray();
            for (int i = 0; i < 3; i++) perLap.put(new JSONObject().put("lap", i + 1).put("time_s", sectorTimes[k][i]));
            // Sector ends at 1/3, 2/3 and 1 of the lap; every sector names lap 2 as best.
            sectors.put(new JSONObject().put("id", "S" + (k + 1)).put("best_lap", 2)
                    .put("to_pct", (k + 1) / 3.0).put("per_lap_all", perLap));
        }
        analysis.put("laps", laps).put("lap_traces", traces).put("sectors", sectors);
        JSONArray events = new JSONArray();
        // One event per second 0..190 with t_v equal to session time, the same zero offset written
        // below.
        for (int t = 0; t <= 190; t++) {
            double[] p = track(t);
            JSONObject ev = new JSONObject().put("t_v", t).put("speed_kmh", p[2])
                    .put("cur_xy", new JSONArray().put(p[0]).put(p[1]))
                    .put("progress", p[3]).put("state", "racing");
            // Events before 10 s carry no lap.
            if (lapAt(t) > 0) ev.put("lap", lapAt(t));
            // Slowest stretch of each half lap: corner T1 / T2 with its apex speed.
            if (p[2] < 40) ev.put("segment_type", "corner").put("corner_num", p[3] % 1 < 0.5 ? "T1" : "T2")
                    .put("apex_speed_kmh", p[2]);
            events.put(ev);
        }
        JSONObject overlay = new JSONObject().put("sync_offset_s", 0).put("events", events);
        Files.write(new File(dir, "analysis.json").toPath(), analysis.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "overlay.json").toPath(), overlay.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static double lat(double[] p) {
        // 111320 m per degree of latitude; longitude degrees shrink by cos(latitude).
        return LAT0 + p[1] / 111320.0;
    }

    private static double lon(double[] p) {
        return LON0 + p[0] / (111320.0 * Math.cos(Math.toRadians(LAT0)));
    }

    /** MP4 with a GoPro GPMF track (one sample: SCAL + one GPS5 fix per second from..to). */
    private static byte[] goProMp4(int from, int to) throws Exception {
        int n = to - from + 1;
        // An 8-byte header and five 4-byte ints for SCAL, then an 8-byte header and five ints per
        // GPS5 fix, matching the puts below.
        ByteBuffer gpmf = ByteBuffer.allocate(8 + 20 + 8 + 20 * n);
        gpmf.put("SCAL".getBytes()).put((byte) 'l').put((byte) 4).putShort((short) 5)
                .putInt(10_000_000).putInt(10_000_000).putInt(1000).putInt(1000).putInt(100);
        gpmf.put("GPS5".getBytes()).put((byte) 'l').put((byte) 20).putShort((short) n);
        for (int t = from; t <= to; t++) {
            double[] p = track(t);
            // Latitude and longitude as degrees times 1e7, then km/h converted to m/s times 1000.
            gpmf.putInt((int) Math.round(lat(p) * 1e7)).putInt((int) Math.round(lon(p) * 1e7))
                    .putInt(0).putInt((int) (p[2] / 3.6 * 1000)).putInt(0);
        }
        // A meta track with a mebx entry placed before the gpmd track, so the reader must pick the
        // right track.
        byte[] notGpmd = trak("meta", "", stsd("mebx"));
        return mp4(new byte[][]{gpmf.array()}, notGpmd, "meta", "GoPro MET", "gpmd");
    }

    /** MP4 with a DJI meta track: one protobuf sample per second from..to, shifted by dLat degrees. */
    private static byte[] djiMp4(int from, int to, double dLat) throws Exception {
        byte[][] samples = new byte[to - from + 1][];
        for (int t = from; t <= to; t++) {
            double[] p = track(t);
            ByteBuffer coord = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
            coord.put((byte) 0x11).putDouble(lat(p) + dLat).put((byte) 0x19).putDouble(lon(p));
            // A varint 1e9 + t * 1e6 behind a one-byte tag, e.g. t = 40 gives 1040000000.
            byte[] time = concat(new byte[]{0x10}, varint(1_000_000_000L + t * 1_000_000L));
            // Nests the fields as 3 { 1: time, 4 { 2 { 1: coord } } }.
            byte[] wrapper = concat(field(1, time), field(4, field(2, field(1, coord.array()))));
            samples[t - from] = field(3, wrapper);
        }
        return mp4(samples, new byte[0], "meta", "DJI meta", "djmd");
    }

    /** mdat with the samples (one per chunk), then moov with extra + the sample track. */
    private static byte[] mp4(byte[][] samples, byte[] extraTrak, String handler, String name, String format)
            throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // stsz: version/flags, sample size 0 so each size is listed, count, then sizes; stco:
        // version/flags, count, then chunk offsets.
        ByteBuffer sizes = ByteBuffer.allocate(12 + 4 * samples.length), offsets = ByteBuffer.allocate(8 + 4 * samples.length);
        sizes.putInt(0).putInt(0).putInt(samples.length);
        offsets.putInt(0).putInt(samples.length);
        for (byte[] s : samples) {
            // mdat is the first box of the file and its 8-byte header precedes the data, so these
            // are absolute file offsets.
            offsets.putInt(8 + data.size());
            sizes.putInt(s.length);
            data.write(s);
        }
        // A single stsc entry: from chunk 1 on, one sample per chunk, sample description 1.
        byte[] stsc = ByteBuffer.allocate(20).putInt(0).putInt(1).putInt(1).putInt(1).putInt(1).array();
        byte[] stbl = concat(stsd(format), box("stsc", stsc), box("stsz", sizes.array()), box("stco", offsets.array()));
        return concat(box("mdat", data.toByteArray()), box("moov", concat(extraTrak, trak(handler, name, stbl))));
    }

    private static byte[] trak(String handler, String name, byte[] stbl) throws Exception {
        // hdlr payload: 8 zero bytes, the handler type, 12 zero bytes, then the name ending in a
        // zero byte.
        byte[] hdlr = concat(new byte[8], handler.getBytes(StandardCharsets.US_ASCII), new byte[12],
                (name + "\0").getBytes(StandardCharsets.US_ASCII));
        return box("trak", box("mdia", concat(box("hdlr", hdlr), box("minf", box("stbl", stbl)))));
    }

    private static byte[] stsd(String format) throws Exception {
        // Entry count 1 and a 16-byte sample entry: its size, the format code, and 8 zero bytes.
        return box("stsd", concat(new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 16},
                format.getBytes(StandardCharsets.US_ASCII), new byte[8]));
    }

    private static byte[] box(String type, byte[] payload) throws Exception {
        // The size is big-endian and counts the 8-byte header as well as the payload.
        return concat(ByteBuffer.allocate(4).putInt(8 + payload.length).array(),
                type.getBytes(StandardCharsets.US_ASCII), payload);
    }

    private static byte[] field(int number, byte[] message) throws Exception {
        // Length-delimited field (wire type 2); the single tag byte holds field numbers up to 15.
        return concat(new byte[]{(byte) (number << 3 | 2)}, varint(message.length), message);
    }

    private static byte[] varint(long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seven bits at a time, low group first, with the high bit set on all but the last byte,
        // e.g. 300 becomes 0xAC 0x02.
        for (; v >= 0x80; v >>>= 7) out.write((int) (v & 0x7F | 0x80));
        out.write((int) v);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(byte[]) declares IOException, hence throws Exception on
        // every helper above.
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    /** Document provider standing in for the system picker's: name, size and the file itself. */
    public static class VideoProvider extends ContentProvider {
        static File dir;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The file name is the URI's last path segment.
            File f = new File(dir, uri.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A missing file gives an empty cursor rather than an error.
            if (f.exists()) c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every URI is reported as video/mp4.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
