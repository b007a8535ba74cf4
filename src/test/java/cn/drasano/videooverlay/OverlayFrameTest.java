package cn.drasano.videooverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** One overlay frame from an overlay JSON and an analysis JSON, as the review screen and export draw it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayFrameTest {

    /**
     * Lap 1 runs from t_v 10 to 40, lap 2 from 40 to 70, and lap 3 starts at 72; the first event
     * has a null lap and the non_racing state. Only the last event carries ghost_xy, a delta and g
     * values. Its speed of 123 is the three-digit case the theme test checks. The best-lap window
     * 40..71 matches lap 2 in ANALYSIS.
     */
    static final String OVERLAY = "{\"sync_offset_s\":0,\"best_lap_video_t_start\":40,\"best_lap_video_t_end\":71,"
            + "\"aggregate_sector_bests\":{\"sectors\":{\"S1\":9.8,\"S2\":10.0,\"S3\":9.1}},\"events\":["
            + "{\"t_v\":5,\"speed_kmh\":30,\"lap\":null,\"cur_xy\":[0,-10],\"state\":\"non_racing\"},"
            + "{\"t_v\":10,\"speed_kmh\":60,\"lap\":1,\"sector\":\"S1\",\"progress\":0.0,\"cur_xy\":[0,0],\"state\":\"racing\"},"
            + "{\"t_v\":20,\"speed_kmh\":70,\"lap\":1,\"sector\":\"S2\",\"progress\":0.33,\"cur_xy\":[0,60],\"state\":\"racing\"},"
            + "{\"t_v\":30,\"speed_kmh\":50,\"lap\":1,\"sector\":\"S3\",\"progress\":0.66,\"cur_xy\":[80,60],\"state\":\"racing\"},"
            + "{\"t_v\":40,\"speed_kmh\":65,\"lap\":2,\"sector\":\"S1\",\"progress\":0.0,\"cur_xy\":[0,0],\"state\":\"racing\"},"
            + "{\"t_v\":50,\"speed_kmh\":72,\"lap\":2,\"sector\":\"S2\",\"progress\":0.33,\"cur_xy\":[0,60],\"state\":\"racing\"},"
            + "{\"t_v\":60,\"speed_kmh\":55,\"lap\":2,\"sector\":\"S3\",\"progress\":0.66,\"cur_xy\":[80,60],\"state\":\"racing\"},"
            + "{\"t_v\":70,\"speed_kmh\":80,\"lap\":2,\"sector\":\"S3\",\"progress\":0.97,\"cur_xy\":[60,10],\"state\":\"racing\"},"
            + "{\"t_v\":72,\"speed_kmh\":123,\"lap\":3,\"sector\":\"S1\",\"progress\":0.03,\"cur_xy\":[5,8],\"ghost_xy\":[4,14],"
            + "\"delta_to_best_s\":-0.12,\"lat_g\":0.6,\"lon_g\":-0.4,\"state\":\"racing\"}]}";
    /**
     * Lap 2 at 29.5 s beats lap 1 at 30.0 s, and lap 3 is still open with end_t_s and lap_time_s
     * both 0. S3 has no boundary_end_xy, only to_pct 1.0.
     */
    static final String ANALYSIS = "{\"start_finish_xy\":[0,0],\"best_lap_idx\":1,\"laps\":["
            + "{\"index\":1,\"start_t_s\":10,\"end_t_s\":40,\"lap_time_s\":30.0,\"is_valid\":true,\"phase\":\"racing\"},"
            + "{\"index\":2,\"start_t_s\":40,\"end_t_s\":71,\"lap_time_s\":29.5,\"is_valid\":true,\"phase\":\"racing\"},"
            + "{\"index\":3,\"start_t_s\":71,\"end_t_s\":0,\"lap_time_s\":0,\"is_valid\":true,\"phase\":\"racing\"}],"
            + "\"sectors\":[{\"id\":\"S1\",\"boundary_end_xy\":[0,60],\"to_pct\":0.33,\"per_lap_all\":["
            + "{\"lap\":1,\"time_s\":10.2,\"delta_to_best_s\":0.4},{\"lap\":2,\"time_s\":9.8,\"delta_to_best_s\":0}]},"
            + "{\"id\":\"S2\",\"boundary_end_xy\":[80,60],\"to_pct\":0.66,\"per_lap_all\":["
            + "{\"lap\":1,\"time_s\":10.0,\"delta_to_best_s\":0},{\"lap\":2,\"time_s\":10.1,\"delta_to_best_s\":0.1}]},"
            + "{\"id\":\"S3\",\"to_pct\":1.0,\"per_lap_all\":["
            + "{\"lap\":1,\"time_s\":9.8,\"delta_to_best_s\":0.2},{\"lap\":2,\"time_s\":9.6,\"delta_to_best_s\":0.5}]}]}";

    /**
     * A second call with the same name overwrites the file, so each test can write its fixtures
     * again before loading them.
     */
    static File write(String name, String json) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Plays 70 s → 73 s, as the frame loop does; at 73 s lap 3 has started and lap 2 set a new best. */
    static Bitmap render(OverlayRenderer renderer, OverlayTimeline timeline, AnalysisData analysis) {
        // The minimap is built from the timeline's own events, then given the analysis
        // annotations, and the renderer gets that same map.
        MiniMapData map = MiniMapData.fromOverlayEvents(timeline).withAnalysisAnnotations(analysis);
        renderer.setMiniMapData(map);
        // resetState clears the static state the frame loop keeps between calls; without it, the
        // previous style's run would still be in it when the next style renders.
        VideoTranscoder.resetState();
        // The 70 s frame is discarded: lap 2 is still running there, so the 73 s call sees lap 3
        // begin the way a playing loop would.
        VideoTranscoder.renderOverlay(renderer, timeline, map, analysis, 70.0, 0.0);
        return VideoTranscoder.renderOverlay(renderer, timeline, map, analysis, 73.0, 0.0);
    }

    /** Alpha at a point given in the renderer's 880-wide layout units. */
    static int alpha(Bitmap b, float x, float y) {
        // For a 1280-wide frame u = 1280 / 880 ≈ 1.4545, so the layout point (770, 30) reads pixel
        // (1120, 44).
        float u = b.getWidth() / 880f;
        return Color.alpha(b.getPixel(Math.round(x * u), Math.round(y * u)));
    }

    @Test
    public void rendersOverlayFrameInEachTheme() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        OverlayTimeline timeline = OverlayTimeline.load("file://" + write("overlay.json", OVERLAY).getPath());
        AnalysisData analysis = AnalysisData.loadFromFile("file://" + write("analysis.json", ANALYSIS).getPath());
        File dir = new File("target/screens");
        dir.mkdirs();
        // A fresh renderer per style, so fonts and style settings from the previous iteration are
        // not reused.
        for (OverlayStyle style : OverlayStyle.values()) {
            OverlayRenderer renderer = new OverlayRenderer(1280, 720);
            renderer.customMonoTypeface = ResourcesCompat.getFont(ctx, R.font.orbitron_black);
            OverlayRenderer.loadFonts(ctx, renderer);
            renderer.setStyle(style);
            renderer.overlayTitle = "KARTLOG";
            renderer.driverNote = "Brake later into T1, carry more speed";
            renderer.driverRole = "coach";
            Bitmap frame = render(renderer, timeline, analysis);
            // One file per style, named overlay_<style in lower case>.png.
            try (FileOutputStream out = new FileOutputStream(new File(dir, "overlay_" + style.name().toLowerCase() + ".png"))) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // laps 1 and 2 finished, lap 3 running: three rows in the table, the last one current
            assertEquals(3, VideoTranscoder.rowCount);
            assertEquals(1280, frame.getWidth());
            // lap table header (top right) and minimap panel (bottom right) are painted
            assertTrue(style + " lap table", alpha(frame, 770, 30) > 200);
            // 495 - 25 = 470 is 25 units above the bottom of the 880 × 495 layout.
            assertTrue(style + " minimap", alpha(frame, 720, 495 - 25) > 200);
            // 123 km/h: the three digits stay clear of the speed panel's left edge (x = 20); no bright ink at x = 25
            for (int y = 416; y < 450; y += 2) {
                // Layout x = 25 maps to pixel 36, and y from 416 to 448 maps to pixels 605..652. A
                // channel sum below 384 means the average channel stays under 128, so the pixel is
                // not bright ink.
                int c = frame.getPixel(Math.round(25 * 1280 / 880f), Math.round(y * 1280 / 880f));
                assertTrue(style + " speed digits inside the panel", Color.red(c) + Color.green(c) + Color.blue(c) < 384);
            }
            // the video shows through in the middle of the frame
            assertEquals(0, alpha(frame, 440, 250));
        }
    }

    @Test
    public void hiddenSectionsLeaveTheirRegionTransparent() throws Exception {
        OverlayTimeline timeline = OverlayTimeline.load("file://" + write("overlay.json", OVERLAY).getPath());
        AnalysisData analysis = AnalysisData.loadFromFile("file://" + write("analysis.json", ANALYSIS).getPath());
        // At 880 × 495 the layout units equal pixels (u = 1), so the probe points read exactly.
        OverlayRenderer renderer = new OverlayRenderer(880, 495);
        // Hiding sections 2, 4 and 9 must leave both the lap-table probe and the minimap probe at
        // alpha 0.
        renderer.setSectionVisible(2, false);
        renderer.setSectionVisible(4, false);
        renderer.setSectionVisible(9, false);
        Bitmap frame = render(renderer, timeline, analysis);
        assertEquals(0, alpha(frame, 770, 30));
        assertEquals(0, alpha(frame, 720, 495 - 25));
        // the speed panel (section 0) is still drawn
        assertTrue(alpha(frame, 60, 495 - 25) > 200);
    }

    @Test
    public void emptyEventsLoadAsAnEmptyTimeline() throws Exception {
        // With an empty events array, times has length 0 and findIndex returns -1 for any time,
        // here 5.0.
        OverlayTimeline timeline = OverlayTimeline.load("file://" + write("empty.json", "{\"events\": []}").getPath());
        assertEquals(0, timeline.times.length);
        assertEquals(-1, timeline.findIndex(5.0));
    }
}
