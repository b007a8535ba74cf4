/*
 * Runs VideoReviewActivity under Robolectric with native graphics on a 400x760 dp screen, using
 * overlay and analysis fixtures written to cache/review and served through
 * ReviewFixtures.VideoProvider. setUp makes every descriptor-backed read show up as the data
 * source "picked", whose retriever duration is 40 s. A test opens the screen with intent(), then
 * either picks a video by answering the ACTION_OPEN_DOCUMENT request, or first stores a
 * SessionAssoc with storeRunVideo so the screen recalls and plays it. waitFor drives the main
 * looper until background work shows a result. open destroys any earlier controller before
 * building a new one; tearDown destroys the last one and clears the static fixture state, so tests
 * do not affect each other.
 */
package cn.drasano.videooverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import backend.StubServer;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The video review screen, opened with the extras VideoOverlayPlugin.openVideoReview passes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class VideoReviewActivityTest {
    /**
     * Session id used for the stored association and the server narration path.
     */
    static final String SID = "s1";
    static final String AUTHORITY = "cn.drasano.test.videos";

    Application app;
    File dir;
    ActivityController<VideoReviewActivity> controller;
    /**
     * Sync offset stored by storeRunVideo; 0 unless a test sets it before opening.
     */
    double runVideoOffsetS;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getCacheDir(), "review");
        ReviewFixtures.write(dir, "overlay.json", ReviewFixtures.overlayJson());
        ReviewFixtures.write(dir, "analysis.json", ReviewFixtures.analysisJson());
        // A static root, set before the provider is registered and left in place for the whole
        // test.
        ReviewFixtures.VideoProvider.root = dir;
        Robolectric.setupContentProvider(ReviewFixtures.VideoProvider.class, AUTHORITY);
        // Every picked file is read through its descriptor; the host's retriever knows it as "picked".
        DataSource.setFileDescriptorTransform((fd, offset) -> "picked");
        // 40000 ms: the duration later checked as durationMs and as the clip end.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("picked"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
    }

    @After
    public void tearDown() {
        // Each test ends with its last screen fully destroyed.
        if (controller != null) controller.pause().stop().destroy();
        // The descriptor transform is process-wide and must not leak into later tests.
        DataSource.reset();
        // Static provider fields persist across tests, so they are cleared here.
        ReviewFixtures.VideoProvider.hold = null;
        ReviewFixtures.VideoProvider.playerFile = null;
    }

    Intent intent() {
        Intent i = new Intent(app, VideoReviewActivity.class);
        i.putExtra("sessionId", SID);
        i.putExtra("sessionTitle", "Sunday practice");
        i.putExtra("analysisJsonPath", new File(dir, "analysis.json").getPath());
        i.putExtra("videoOverlayJsonPath", new File(dir, "overlay.json").getPath());
        i.putExtra("lang", "en");
        i.putExtra("brandWatermark", "KARTLOG");
        // A local address; the one test that needs a server replaces it with the stub server's
        // URL.
        i.putExtra("apiBase", "http://127.0.0.1:9/");
        return i;
    }

    VideoReviewActivity open(Intent i) {
        // Only one screen is alive at a time; the previous one is paused, stopped and destroyed
        // first.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(VideoReviewActivity.class, i).setup();
        return controller.get();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        // Each round advances the main looper's clock by 20 ms and sleeps 10 ms of real time, so
        // both posted tasks and background threads can progress. This continues for at most 30 s.
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // The condition is checked again, so a timeout fails with the given description.
        assertTrue(what, done.getAsBoolean());
    }

    Uri video(String name, byte[] data) throws Exception {
        ReviewFixtures.write(dir, name, data);
        // The file goes in the provider's root and is read back through this content URI.
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    void pick(VideoReviewActivity a, Uri uri) {
        a.findViewById(R.id.pickVideoBtn).performClick();
        // Removes and returns the picker intent the button started, then answers it with the URI
        // as the chosen document.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Stores the run video as this session's video (offset runVideoOffsetS), so the screen recalls and plays it. */
    Uri storeRunVideo() throws Exception {
        Uri uri = video("run.wav", ReviewFixtures.wav(80));
        SessionAssoc s = new SessionAssoc();
        s.videoUri = uri.toString();
        s.fileName = "run.wav";
        s.fileSize = new File(dir, "run.wav").length();
        // The fingerprint combines name and size, in the same "name|size" form the pick test
        // checks.
        s.fingerprint = SessionAssocStore.fingerprint(s.fileName, s.fileSize);
        s.overlapStartSessionT = 0;
        s.overlapEndSessionT = 80;
        s.syncOffsetS = runVideoOffsetS;
        s.method = "gopro";
        SessionAssocStore.save(app, SID, s);
        // A persistable read grant is taken before the screen opens.
        app.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    VideoReviewActivity openWithRunVideo(Intent i) throws Exception {
        storeRunVideo();
        VideoReviewActivity a = open(i);
        // The overlay renderer exists only once the player is ready; the extra idle then runs
        // whatever setup it posted.
        waitFor("player ready, overlay set up", () -> VideoReviewActivity.overlayRendererOf(a) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void pickedGpsVideoIsMatchedStoredAndRecalledOnReopen() throws Exception {
        VideoReviewActivity a = open(intent());
        assertEquals("Sunday practice", ((TextView) a.findViewById(R.id.topBarTitle)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyPickerOverlay).getVisibility());

        // A file with GPS metadata, so picking it starts automatic matching.
        Uri uri = video("GX010001.MP4", ReviewFixtures.goproMp4(ReviewFixtures.gpmf(20, 40, 0)));
        pick(a, uri);
        waitFor("match stored", () -> SessionAssocStore.current(app, SID) != null);
        SessionAssoc stored = SessionAssocStore.current(app, SID);
        assertEquals(uri.toString(), stored.videoUri);
        // Fingerprint is the display name, a bar, and the byte size.
        assertEquals("GX010001.MP4|" + new File(dir, "GX010001.MP4").length(), stored.fingerprint);
        assertEquals(20.0, stored.syncOffsetS, 0.5);
        // The retriever's 40 s for "picked".
        assertEquals(40000, stored.durationMs);
        shadowOf(Looper.getMainLooper()).idle();
        MediaItem.ClippingConfiguration clip = VideoReviewActivity.playerOf(a).getCurrentMediaItem().clippingConfiguration;
        // The player's item is clipped to end near the 40 s duration, within 600 ms.
        assertEquals(40000, clip.endPositionMs, 600);

        // Reopening with no pick recalls the stored video: the picker overlay stays hidden, the
        // same URI and clip are loaded, and no extraction progress is shown.
        VideoReviewActivity b = open(intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, b.findViewById(R.id.emptyPickerOverlay).getVisibility());
        assertEquals(uri, VideoReviewActivity.playerOf(b).getCurrentMediaItem().localConfiguration.uri);
        assertEquals(clip.endPositionMs,
                VideoReviewActivity.playerOf(b).getCurrentMediaItem().clippingConfiguration.endPositionMs);
        assertEquals(View.GONE, b.findViewById(R.id.extractProgress).getVisibility());
    }

    @Test
    public void videoWithoutGpsIsAlignedByHand() throws Exception {
        // Cleared so waitFor can tell when the align screen receives new data.
        VideoAlignActivity.alignData = null;
        VideoReviewActivity a = open(intent());
        // A WAV has no GPS track, so the screen falls back to manual alignment.
        Uri uri = video("nogps.wav", ReviewFixtures.wav(4));
        pick(a, uri);
        waitFor("align screen opened", () -> VideoAlignActivity.alignData != null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent align = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VideoAlignActivity.class.getName(), align.getComponent().getClassName());
        assertEquals(uri, VideoAlignActivity.alignData.videoUri);
        // The track data passed to the align screen holds 81 x values.
        assertEquals(81, ((float[]) VideoAlignActivity.alignData.trackXs).length);
        // The offset returned by the align screen is stored with method no_gps_aligned, and the
        // video is loaded at once.
        shadowOf(a).receiveResult(align, android.app.Activity.RESULT_OK, new Intent().putExtra("align_offset_s", -3.5));
        SessionAssoc stored = SessionAssocStore.current(app, SID);
        assertEquals(-3.5, stored.syncOffsetS, 0);
        assertEquals("no_gps_aligned", stored.method);
        assertEquals(uri, VideoReviewActivity.playerOf(a).getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void videoOfAnotherTrackIsRefusedWithRepickDialog() throws Exception {
        VideoReviewActivity a = open(intent());
        // Same shape as the matching file but with a different last argument, which the screen
        // refuses.
        pick(a, video("other.MP4", ReviewFixtures.goproMp4(ReviewFixtures.gpmf(20, 40, 0.1))));
        waitFor("mismatch dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video does not match", shadowOf(d).getTitle().toString());
        // Nothing is stored for the session after a mismatch.
        assertNull(SessionAssocStore.current(app, SID));
        // The negative button opens the document picker again.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void previewTogglesSectionsAndSwitchesSavedTheme() throws Exception {
        VideoReviewActivity a = openWithRunVideo(intent());
        OverlayRenderer renderer = VideoReviewActivity.overlayRendererOf(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.overlaySurface).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.settingsTabs).getVisibility());
        assertEquals("KARTLOG", renderer.overlayTitle);

        GridLayout grid = a.findViewById(R.id.overlayToggleRow);
        // Six toggles; the third is Map.
        assertEquals(6, grid.getChildCount());
        ToggleButton mapToggle = (ToggleButton) grid.getChildAt(2);
        assertEquals("Map", mapToggle.getText().toString());
        mapToggle.performClick();
        // The Map toggle controls sectionVisible[4], so toggle order differs from section index
        // order. Two clicks turn it off and back on.
        assertFalse(renderer.sectionVisible[4]);
        mapToggle.performClick();
        assertTrue(renderer.sectionVisible[4]);

        screenshot(a, "review_BROADCAST");
        for (String theme : new String[]{"CYBERPUNK", "VINTAGE"}) {
            a.findViewById(R.id.themeSelector).performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            ViewGroup card = (ViewGroup) popup.getContentView();
            // Popup rows: child 1 is CYBERPUNK and child 2 is VINTAGE.
            card.getChildAt("CYBERPUNK".equals(theme) ? 1 : 2).performClick();
            assertFalse(popup.isShowing());
            assertEquals(theme, renderer.style.name());
            // The chosen theme is saved under overlay_theme in video_overlay_shared, which is what
            // the next screen reads.
            assertEquals(theme, app.getSharedPreferences("video_overlay_shared", Context.MODE_PRIVATE)
                    .getString("overlay_theme", null));
            assertEquals(theme, ((TextView) a.findViewById(R.id.themeSelectorName)).getText().toString());
            screenshot(a, "review_" + theme);
        }
        // A new screen starts with the saved theme.
        VideoReviewActivity b = openWithRunVideo(intent());
        assertEquals("VINTAGE", VideoReviewActivity.overlayRendererOf(b).style.name());
    }

    @Test
    public void lapChipSeeksToTheChosenLap() throws Exception {
        VideoReviewActivity a = openWithRunVideo(intent());
        View chip = a.findViewById(R.id.lapSelectChip);
        assertEquals(View.VISIBLE, chip.getVisibility());
        assertEquals("L1", ((TextView) a.findViewById(R.id.lapChipNum)).getText().toString());
        chip.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Lap rows sit two levels inside the popup card: the card's child 1, then that view's
        // child 0.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(1)).getChildAt(0);
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        // With offset 0, video time equals session time, so L2's start at 41 s gives a position
        // near 41000 ms, within 1.5 s.
        assertEquals(41000, VideoReviewActivity.playerOf(a).getCurrentPosition(), 1500);
        assertEquals("L2", ((TextView) a.findViewById(R.id.lapChipNum)).getText().toString());
        // After seeking, the chip shows the new lap number and its time.
        assertEquals("31.20s", ((TextView) a.findViewById(R.id.lapChipTime)).getText().toString());
    }

    @Test
    public void lapPopupSeeksToTheLapInVideoTimeWhenTheCameraStartedBeforeTheLog() throws Exception {
        // Session time = video time - 10 s; the timeline has no offset of its own, so its times are session times.
        runVideoOffsetS = -10;
        VideoReviewActivity a = openWithRunVideo(intent());
        a.findViewById(R.id.lapSelectChip).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(1)).getChildAt(0);
        list.getChildAt(1).performClick();
        // L2 starts at session time 41 s, 51 s into the video file (the overlap starts 10 s into it).
        ExoPlayer player = VideoReviewActivity.playerOf(a);
        // Paused so the position does not move while it is read.
        player.pause();
        Timeline.Window window = player.getCurrentTimeline().getWindow(0, new Timeline.Window());
        // Clipping shifts the window inside the file, so file time is the window's start in the
        // period plus the current position.
        assertEquals(51000, window.getPositionInFirstPeriodMs() + player.getCurrentPosition(), 500);
        assertEquals("L2", ((TextView) a.findViewById(R.id.lapChipNum)).getText().toString());
        // The overlay of that frame shows the car where it was at session time 41 s.
        VideoReviewActivity.renderOverlayOf(a);
        OverlayTimeline timeline = OverlayTimeline.load(new File(dir, "overlay.json").getPath());
        float[] lapStart = MiniMapData.fromOverlayEvents(timeline).projectXY(40 * 41, 0);
        // The renderer's last projected x must equal the map's projection at the lap start, within
        // 0.01.
        assertEquals(lapStart[0], VideoTranscoder.lastProjX, 0.01f);
    }

    @Test
    public void lapPopupSeeksToTheLapInVideoTimeWhenThePlayerIsReadyBeforeTheMatch() throws Exception {
        VideoReviewActivity a = open(intent());
        // GPS matching waits until the unclipped video is ready and the lap chip is set up; the
        // player plays a WAV, as the host cannot decode the MP4.
        ReviewFixtures.VideoProvider.hold = new java.util.concurrent.CountDownLatch(1);
        // The player gets this WAV while matching reads the MP4 picked below.
        ReviewFixtures.VideoProvider.playerFile = video("run.wav", ReviewFixtures.wav(40)).getLastPathSegment();
        pick(a, video("GX010001.MP4", ReviewFixtures.goproMp4(ReviewFixtures.gpmf(20, 40, 0))));
        waitFor("player ready, overlay set up", () -> VideoReviewActivity.overlayRendererOf(a) != null);
        ReviewFixtures.VideoProvider.hold.countDown();
        waitFor("match stored", () -> SessionAssocStore.current(app, SID) != null);
        a.findViewById(R.id.lapSelectChip).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(1)).getChildAt(0);
        list.getChildAt(1).performClick();
        // L2 starts at session time 41 s, 21 s into the video (offset +20 s).
        assertEquals(21000, VideoReviewActivity.playerOf(a).getCurrentPosition(), 500);
    }

    @Test
    public void narrationClipStartsAtItsVideoTime() throws Exception {
        File mp3 = ReviewFixtures.write(dir, "coach/narr_000.mp3", new byte[200]);
        // The shadow player reports a 3000 ms duration for the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A single coach event at video time 12.5 s, whose audio is the file above.
        ReviewFixtures.write(dir, "coach.json", "{\"persona\":\"coach\",\"voice_tag\":\"young\",\"events\":["
                + "{\"t_v\":12.5,\"text\":\"Brake later into T1\",\"lap\":1,\"duration_s\":3.0,\"audioFile\":\"narr_000.mp3\"}]}");
        Intent i = intent();
        i.putExtra("narrationCoachJson", new File(dir, "coach.json").getPath());
        i.putExtra("narrationCoachMp3Dir", new File(dir, "coach").getPath());
        VideoReviewActivity a = openWithRunVideo(i);
        NarrationPlayer np = VideoReviewActivity.narrationPlayerOf(a);

        ExoPlayer player = VideoReviewActivity.playerOf(a);
        // The host plays sound far faster than real time; without the sound track the player
        // does not run past the clip's window between two frames.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        TextView text = a.findViewById(R.id.narrationCaption);
        VideoReviewActivity.renderOverlayOf(a);
        // Before playback reaches the event, the caption is empty.
        assertEquals("", text.getText().toString());
        // Starts 3.5 s before the event at 12.5 s and lets playback run into it.
        player.seekTo(9000);
        player.play();
        waitFor("caption shown", () -> text.getText().length() > 0);
        // The event is marked played once its caption shows.
        assertTrue(np.narration.events[0].played);
        // The caption is the event text in curly quotes.
        assertEquals("\u201cBrake later into T1\u201d",
                ((TextView) a.findViewById(R.id.narrationCaption)).getText().toString());
    }

    @Test
    @Config(shadows = ShadowSurfaceEncoder.class)
    public void exportShowsProgressAndOffersRetryWhenTheGalleryRefusesTheFile() throws Exception {
        VideoReviewActivity a = openWithRunVideo(intent());
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 180);
        format.setLong(MediaFormat.KEY_DURATION, 40_000_000L);
        // A 40 s video track for "picked", so the export has a duration to report against.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("picked"), format, new byte[0]);
        // The gallery entry (the screen's first insert) is created, but writing it fails (a full device).
        shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), new OutputStream() {
                    // Both write and close fail, so the gallery save fails whichever one the
                    // export reaches first.
                    @Override public void write(int b) throws IOException {
                        throw new IOException("No space left on device");
                    }

                    @Override public void close() throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
        ((TabLayout) a.findViewById(R.id.settingsTabs)).getTabAt(2).select();
        assertEquals(View.VISIBLE, a.findViewById(R.id.exportPanel).getVisibility());
        TextView status = a.findViewById(R.id.exportStatusText);
        ProgressBar bar = a.findViewById(R.id.exportProgressBar);

        a.findViewById(R.id.exportStartBtn).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The status text changes as soon as the button is clicked, before any background work
        // finishes.
        assertEquals("Preparing export...", status.getText().toString());
        waitFor("export finished", () -> status.getText().toString().startsWith("Done"));
        assertTrue(status.getText().toString(), status.getText().toString().contains(
                "not saved to the gallery (IOException: No space left on device)"));
        // A retry button and the actions for the finished file appear.
        assertEquals(View.VISIBLE, a.findViewById(R.id.exportRetrySaveBtn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.exportDoneActions).getVisibility());
        a.findViewById(R.id.exportShareBtn).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider authority.
        assertEquals("cn.drasano.karting.fileprovider", shared.getAuthority());

        // The transcoder's progress report, 10 of 40 s after 30 s of work.
        VideoReviewActivity.postEncodeProgress(10.0, 40.0, 0.25f, status, bar, System.currentTimeMillis() - 30_000, a);
        shadowOf(Looper.getMainLooper()).idle();
        // 0.25 is shown as 25%. With 30 s elapsed, the ETA is 30 / 0.25 − 30 = 90 s.
        assertEquals("25% · 10.0/40.0s · 30s elapsed · ETA 90s", status.getText().toString());
        assertEquals(25, bar.getProgress());
    }

    @Test
    public void cachedServerNarrationIsLoadedAndGenerationStaysLockedWithoutPro() throws Exception {
        StubServer server = new StubServer(16, "1.0.7");
        try {
            // Asking the stub server to generate coach narration first gives the screen a cached
            // narration to load.
            HttpURLConnection post = (HttpURLConnection) new URL(
                    server.url("/api/sessions/" + SID + "/narration/generate?persona=coach")).openConnection();
            post.setRequestMethod("POST");
            assertEquals(200, post.getResponseCode());
            Intent i = intent();
            // The screen talks to the stub server instead of the default local address.
            i.putExtra("apiBase", server.url("/"));
            VideoReviewActivity a = openWithRunVideo(i);
            Button genCoach = a.findViewById(R.id.genCoachBtn);
            Button genGirl = a.findViewById(R.id.genGirlBtn);
            // Loading the cached coach narration changes the coach button to start with "Ready".
            waitFor("coach narration loaded", () -> genCoach.getText().toString().startsWith("Ready"));
            // Generating a new narration shows "Pro only" and its button is disabled.
            waitFor("generation locked", () -> "Pro only".equals(genGirl.getText().toString()));
            assertFalse(genGirl.isEnabled());
            RadioButton coach = a.findViewById(R.id.personaCoach);
            assertTrue(coach.isEnabled() && coach.isChecked());
            NarrationData narration = VideoReviewActivity.narrationPlayerOf(a).narration;
            assertEquals("coach", narration.persona);
            // The loaded event's audio path resolves to a file of at least 100 bytes.
            assertTrue(new File(narration.resolveAudioPath(narration.events[0].audioFile)).length() >= 100);
        } finally {
            server.stop();
        }
    }

    @Test
    public void backFinishesAndDestroyReleasesThePlayer() throws Exception {
        VideoReviewActivity a = open(intent());
        // The back button's placeholder shows its word: light strokes across most of its width, not a dot.
        View back = a.findViewById(R.id.backButton);
        // The back button is drawn into its own bitmap at its laid-out size.
        Bitmap backShot = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
        back.draw(new Canvas(backShot));
        int litColumns = 0;
        for (int x = 0; x < backShot.getWidth(); x++) {
            // A column counts once if any pixel in it has alpha above 128, so more than 30 lit
            // columns means a wide word rather than a dot.
            for (int y = 0; y < backShot.getHeight(); y++) if (Color.alpha(backShot.getPixel(x, y)) > 128) { litColumns++; break; }
        }
        assertTrue("back button word, lit columns " + litColumns, litColumns > 30);
        back.performClick();
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        // Already destroyed, so tearDown must not destroy it again.
        controller = null;
        // Destroying the screen releases the player, which then reads as null.
        assertNull(VideoReviewActivity.playerOf(a));
    }

    /** The screen as the user sees it: the views, and the overlay frame on the overlay surface. */
    void screenshot(VideoReviewActivity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // The views are drawn first; the overlay frame is painted on top, because the surface's
        // own contents are not captured this way.
        root.draw(canvas);
        OverlayTimeline timeline = OverlayTimeline.load(new File(dir, "overlay.json").getPath());
        AnalysisData analysis = AnalysisData.loadFromFile(new File(dir, "analysis.json").getPath());
        MiniMapData map = MiniMapData.fromOverlayEvents(timeline).withAnalysisAnnotations(analysis);
        Bitmap frame = VideoTranscoder.renderOverlay(VideoReviewActivity.overlayRendererOf(a), timeline, map,
                analysis, 25.0, 0.0);
        View surface = a.findViewById(R.id.overlaySurface);
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        // Fitted into the surface keeping its aspect ratio, as the screen draws it.
        float scale = Math.min((float) surface.getWidth() / frame.getWidth(), (float) surface.getHeight() / frame.getHeight());
        int w = Math.round(frame.getWidth() * scale);
        int h = Math.round(frame.getHeight() * scale);
        int left = at[0] + (surface.getWidth() - w) / 2;
        int top = at[1] + (surface.getHeight() - h) / 2;
        canvas.drawBitmap(frame, null, new Rect(left, top, left + w, top + h), null);
        // The lap chip sits where the overlay draws nothing, so its text stays readable over it.
        View chip = a.findViewById(R.id.lapSelectChip);
        chip.getLocationInWindow(at);
        for (int y = at[1]; y < at[1] + chip.getHeight(); y += 2) {
            // Every second pixel of the chip is mapped back to frame coordinates by removing the
            // letterbox offset and dividing by the scale; x starts at the frame's left edge if the
            // chip begins before it.
            for (int x = Math.max(at[0], left); x < at[0] + chip.getWidth(); x += 2) {
                assertEquals(name + " chip at " + x + "," + y, 0, Color.alpha(frame.getPixel(Math.round((x - left) / scale), Math.round((y - top) / scale))));
            }
        }
        // Relative to the working directory.
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        assertNotNull(frame);
    }
}
