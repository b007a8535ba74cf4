/*
 * Runs the VideoOverlay plugin inside a Robolectric-built MainActivity, sending each request
 * through the real Capacitor bridge and recording every reply in Responses under its callback id.
 * A test either sends a PluginCall and waits for its reply with await, or, for methods that start
 * another activity, finds the started intent with startedForResult and feeds a result back through
 * the shadow activity before waiting. SharedFiles is registered under FILES and serves files from
 * files/shared, so content URIs given to the picker and copy paths can be opened and queried. box
 * and mp4 build small ISO media files with a single metadata track, for the GPS extraction tests.
 * startApp stores a recent update-check time before the activity is built and registers the
 * provider afterwards; every test depends on both.
 */
package cn.drasano.videooverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import app.util.AppUtils;

import cn.drasano.karting.MainActivity;
import cn.drasano.karting.Screens;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Every VideoOverlay method called the way the web page reaches it: through the running bridge. */
@RunWith(RobolectricTestRunner.class)
public class VideoOverlayPluginTest {

    private static final String FILES = "cn.drasano.karting.testfiles";

    private MainActivity activity;
    private Bridge bridge;
    private Responses responses;
    /**
     * Source of callback ids; send increments it before use, so the first id in a test is "cb-1"
     * and ids never repeat within a test.
     */
    private int nextCallback;

    /** Keeps what the bridge sends back to the page, by callback id. */
    private static final class Responses extends MessageHandler {
        /**
         * Replies per callback id in arrival order. Concurrent collections, so entries added on
         * any thread can be read safely by await's polling loop.
         */
        final Map<String, List<JSObject>> byCallback = new ConcurrentHashMap<>();

        Responses(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        /**
         * Records a copy of each reply before letting the parent deliver it.
         */
        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            try {
                JSObject r = new JSObject();
                // Success is decided only by whether an error result exists; on success the ok
                // result goes under "data", otherwise the error goes under "error".
                r.put("success", error == null);
                // The chosen result is turned into its string form and parsed back into a fresh
                // JSObject, so later reads see the reply as the page would receive it.
                r.put(error == null ? "data" : "error", new JSObject(String.valueOf(error == null ? ok : error)));
                // A list rather than a single reply because a kept callback such as addListener
                // can answer many times; await(id, n) then picks the n-th.
                byCallback.computeIfAbsent(call.getCallbackId(), k -> new CopyOnWriteArrayList<>()).add(r);
            } catch (Exception e) {
                // JSON construction throws a checked exception that this override cannot declare,
                // so it is rethrown unchecked and fails the test.
                throw new RuntimeException(e);
            }
            // Forwarding afterwards keeps the bridge's normal delivery to the page working.
            super.sendResponseMessage(call, ok, error);
        }
    }

    /** Serves the files under files/shared by name, as a document provider would. */
    public static final class SharedFiles extends ContentProvider {
        private File file(Uri uri) {
            return new File(new File(getContext().getFilesDir(), "shared"), uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Whatever projection or selection is asked for, the cursor has these two columns and
            // exactly one row.
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The size is File.length(), so a name that does not exist in files/shared still gives
            // a row, with size 0.
            c.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the extension alone and is case-sensitive: "GX010001.mp4" gives
            // video/mp4, while "laps.csv" or a name ending in ".MP4" gives text/csv.
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "text/csv";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is ignored and the file is always opened read-only; a missing
            // file throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void startApp() {
        // Called before the activity is built, which is the first thing in each test.
        Screens.installWebViewPackage();
        // checked for updates just now: no update check goes out while the plugin is tried
        RuntimeEnvironment.getApplication().getSharedPreferences("update_checker", 0).edit()
                .putLong("last_check_at_ms", System.currentTimeMillis()).commit();
        // setup() takes the activity through create, start and resume, so the bridge exists when
        // it is read on the next line.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        // Every PluginCall built in send uses this handler, which is how replies reach byCallback.
        responses = new Responses(bridge);
        // Registered after the activity is built; tests that resolve FILES content URIs depend on
        // it.
        Robolectric.setupContentProvider(SharedFiles.class, FILES);
    }

    // ---- calling through the bridge ----

    private String send(String method, JSObject data) {
        String id = "cb-" + (++nextCallback);
        // Returns at once. The reply arrives later through Responses, so callers keep the id and
        // pass it to await.
        bridge.callPluginMethod("VideoOverlay", method, new PluginCall(responses, "VideoOverlay", id, method, data));
        return id;
    }

    private JSObject await(String id, int count) throws InterruptedException {
        // Gives up after 30 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 30_000;
        // Waits until at least count replies exist for the id; an id with no replies yet counts as
        // an empty list.
        while (responses.byCallback.getOrDefault(id, List.of()).size() < count) {
            assertTrue("no answer for " + id, System.currentTimeMillis() < end);
            // Main-looper tasks posted by the plugin only run when the looper is idled, and the
            // short sleep lets background threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Returns the count-th reply (1-based), not the latest one. For example, await(listener,
        // 1) is the first progress event even if more have arrived.
        return responses.byCallback.get(id).get(count - 1);
    }

    private JSObject call(String method, JSObject data) throws InterruptedException {
        return await(send(method, data), 1);
    }

    private static JSObject resolved(JSObject answer) throws Exception {
        // A failed check prints the whole reply; on success the unwrapped data object is returned.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSObject("data");
    }

    private static String rejected(JSObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        // Rejections carry their text under error.message, which is what the rejection tests
        // compare.
        return answer.getJSObject("error").getString("message");
    }

    private Intent startedForResult() throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        long end = System.currentTimeMillis() + 10_000;
        ShadowActivity.IntentForResult started;
        // getNextStartedActivityForResult removes the entry it returns, so each call yields the
        // next activity started for a result. Polling continues for up to 10 seconds because the
        // start may be posted to the main looper.
        while ((started = shadow.getNextStartedActivityForResult()) == null) {
            assertTrue("nothing started for a result", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return started.intent;
    }

    private static JSObject args(Object... kv) {
        JSObject o = new JSObject();
        // Arguments come in key/value pairs. An odd count fails with
        // ArrayIndexOutOfBoundsException, and a key that is not a String fails with
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private File write(File dir, String name, byte[] bytes) throws Exception {
        // Creates missing parent directories; an existing file of the same name is overwritten.
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private File shared() {
        return new File(activity.getFilesDir(), "shared");
    }

    // ---- made-up camera files ----

    private static byte[] ints(int... values) {
        // ByteBuffer is big-endian by default, so each int becomes 4 bytes with the most
        // significant byte first, as box headers need.
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size field counts the 4-byte size and the 4-byte type as well as the payload. For
        // example, box("ftyp", 4 bytes, ints(0)) is 8 + 4 + 4 = 16 bytes.
        int size = 8;
        for (byte[] p : parts) size += p.length;
        out.writeBytes(ints(size));
        out.writeBytes(type.getBytes());
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** An mp4 whose one metadata track (handler "meta") holds the samples, one per chunk. */
    private static byte[] mp4(String handlerName, String sampleEntry, byte[]... samples) {
        // A 16-byte ftyp box, which the sample offsets below assume.
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The sample-size table: sizes[0] holds version/flags and sizes[1] a common sample size of
        // 0 (each sample has its own size). sizes[2] holds the count, followed by one size per
        // sample. The chunk-offset table is offsets[0] version/flags, offsets[1] count, then one
        // offset per chunk.
        int[] sizes = new int[samples.length + 3];
        int[] offsets = new int[samples.length + 2];
        // Both tables get the same count, because every sample is its own chunk.
        sizes[2] = offsets[1] = samples.length;
        for (int i = 0; i < samples.length; i++) {
            sizes[3 + i] = samples[i].length;
            // A file offset is the ftyp length plus the 8-byte mdat header plus the bytes already
            // written. With two samples of 20 and 22 bytes, the offsets are 24 and 44.
            offsets[2 + i] = ftyp.length + 8 + data.size();
            data.writeBytes(samples[i]);
        }
        // Holds version/flags and a pre-defined zero, then the handler type, three reserved ints,
        // and the handler name ending in a NUL byte.
        byte[] hdlr = box("hdlr", ints(0, 0), "meta".getBytes(), ints(0, 0, 0), (handlerName + "\0").getBytes());
        // stsd holds one sample entry of type sampleEntry, with six reserved bytes and data
        // reference index 1. The stsc entry (first chunk 1, one sample per chunk, description 1)
        // covers every chunk.
        byte[] stbl = box("stbl",
                box("stsd", ints(0, 1), box(sampleEntry, new byte[6], new byte[] {0, 1})),
                box("stsc", ints(0, 1, 1, 1, 1)),
                box("stsz", ints(sizes)),
                box("stco", ints(offsets)));
        // Nesting is moov > trak > mdia > (hdlr, minf > stbl); the readers find the handler and
        // sample tables along this path.
        byte[] moov = box("moov", box("trak", box("mdia", hdlr, box("minf", stbl))));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(ftyp);
        // mdat must come straight after ftyp and before moov, because the offsets computed above
        // assume this order; moving it would make every stco entry point at the wrong bytes.
        file.writeBytes(box("mdat", data.toByteArray()));
        file.writeBytes(moov);
        return file.toByteArray();
    }

    // ---- the jobs ----

    @Test
    public void opensAnalysisAndReviewWithTheirExtras() throws Exception {
        // openAnalysisActivity resolves with launched true; each argument should come back as an
        // intent extra of the same name.
        assertTrue(resolved(call("openAnalysisActivity", args("sessionId", "s-17",
                "sessionTitle", "Evening heat", "sessionRecordedAt", "2026-11-03T09:15:30Z",
                "sessionDurationS", 612.5, "analysisJsonPath", "file:///data/analysis.json",
                "videoOverlayJsonPath", "file:///data/overlay.json", "lang", "en"))).getBoolean("launched"));
        // The started intent is read from the application's shadow, not the activity's.
        Intent analysis = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        assertTrue((analysis.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("s-17", analysis.getStringExtra("sessionId"));
        assertEquals("Evening heat", analysis.getStringExtra("sessionTitle"));
        assertEquals("2026-11-03T09:15:30Z", analysis.getStringExtra("sessionRecordedAt"));
        assertEquals(612.5, analysis.getDoubleExtra("sessionDurationS", 0), 0);
        assertEquals("file:///data/analysis.json", analysis.getStringExtra("analysisJsonPath"));
        assertEquals("file:///data/overlay.json", analysis.getStringExtra("videoOverlayJsonPath"));
        assertEquals("en", analysis.getStringExtra("lang"));
        // server.url of capacitor.config.json, trailing slash dropped
        assertEquals("https://app.example", analysis.getStringExtra("apiBase"));
        // The lang argument is also stored as the app locale; the review call below changes it to
        // "zh".
        assertEquals("en", AppUtils.loadAppLocales(activity));

        // Argument keys ending in "JsonPath" for the narration files come back as extras without
        // that suffix (narrationCoachJson, narrationGirlJson), while lineAnalysisJsonPath keeps
        // its name.
        assertTrue(resolved(call("openVideoReview", args("sessionId", "s-18",
                "narrationCoachJsonPath", "file:///data/coach.json", "narrationCoachMp3Dir", "file:///data/coach",
                "narrationGirlJsonPath", "file:///data/girl.json", "lineAnalysisJsonPath", "file:///data/line.json",
                "brandWatermark", "KART CLUB", "lang", "zh"))).getBoolean("launched"));
        Intent review = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(VideoReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("s-18", review.getStringExtra("sessionId"));
        assertEquals("file:///data/coach.json", review.getStringExtra("narrationCoachJson"));
        assertEquals("file:///data/coach", review.getStringExtra("narrationCoachMp3Dir"));
        assertEquals("file:///data/girl.json", review.getStringExtra("narrationGirlJson"));
        assertEquals("file:///data/line.json", review.getStringExtra("lineAnalysisJsonPath"));
        assertEquals("KART CLUB", review.getStringExtra("brandWatermark"));
        assertEquals("zh", review.getStringExtra("lang"));
        assertEquals("https://app.example", review.getStringExtra("apiBase"));
        assertEquals("zh", AppUtils.loadAppLocales(activity));
        // No title was passed to openVideoReview, and none is added to the intent.
        assertFalse(review.hasExtra("sessionTitle"));
    }

    @Test
    public void liveDashboardResolvesTheRecordedLapFile() throws Exception {
        // Sent without waiting, because the call only resolves once the dashboard returns a
        // result.
        String id = send("openLiveDashboard", args("referenceLapMode", "best"));
        Intent dashboard = startedForResult();
        assertEquals(LiveDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("best", dashboard.getStringExtra("reference_lap_mode"));
        // The result only names this file; the reply must contain its text, read back by the
        // plugin.
        File vbo = write(activity.getFilesDir(), "session.vbo", "[data]\n000001.00 +3130.1 -12132.4\n".getBytes());
        // Delivers the dashboard's result to the activity, which passes it on to the plugin.
        shadowOf(activity).receiveResult(dashboard, Activity.RESULT_OK,
                new Intent().putExtra("vboFilePath", vbo.getAbsolutePath()).putExtra("sampleCount", 1));
        JSObject recorded = resolved(await(id, 1));
        assertTrue(recorded.getBoolean("launched"));
        assertEquals("[data]\n000001.00 +3130.1 -12132.4\n", recorded.getString("vboText"));
        assertEquals(1, recorded.getInt("sampleCount"));

        // A canceled dashboard, with no result intent, still resolves with launched true but has
        // no vboText.
        id = send("openLiveDashboard", new JSObject());
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_CANCELED, null);
        JSObject canceled = resolved(await(id, 1));
        assertTrue(canceled.getBoolean("launched"));
        assertFalse(canceled.has("vboText"));
    }

    @Test
    public void pickVideoFileDescribesThePickedDocuments() throws Exception {
        // 16 bytes: "lap,time\n" is 9 bytes and "1,62.4\n" is 7, which is the size the reply must
        // report.
        write(shared(), "laps.csv", "lap,time\n1,62.4\n".getBytes());
        String id = send("pickVideoFile", args("mimeTypes", new JSArray(List.of("video/*", "text/csv"))));
        Intent picker = startedForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertEquals(List.of("video/*", "text/csv"), List.of(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Uri csv = Uri.parse("content://" + FILES + "/laps.csv");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(csv));
        JSObject one = resolved(await(id, 1));
        assertEquals(csv.toString(), one.getString("uri"));
        assertEquals("laps.csv", one.getString("fileName"));
        // The size comes from the provider's query row.
        assertEquals(16, one.getLong("size"));
        assertEquals("text/csv", one.getString("mimeType"));
        // A single picked document also comes back with its contents in Base64.
        assertEquals("lap,time\n1,62.4\n", new String(Base64.decode(one.getString("contentBase64"), Base64.DEFAULT)));

        write(shared(), "GX010001.mp4", new byte[300]);
        write(shared(), "GX020001.mp4", new byte[200]);
        id = send("pickVideoFile", args("multiple", true));
        picker = startedForResult();
        assertEquals("video/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks arrive as ClipData. The first item fills the top-level fields, and every
        // item, in order, appears in files.
        ClipData chapters = ClipData.newRawUri("", Uri.parse("content://" + FILES + "/GX010001.mp4"));
        chapters.addItem(new ClipData.Item(Uri.parse("content://" + FILES + "/GX020001.mp4")));
        Intent both = new Intent();
        both.setClipData(chapters);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, both);
        JSObject many = resolved(await(id, 1));
        assertEquals("GX010001.mp4", many.getString("fileName"));
        assertEquals("video/mp4", many.getString("mimeType"));
        JSONArray files = many.getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("GX020001.mp4", files.getJSONObject(1).getString("fileName"));
        assertEquals(200, files.getJSONObject(1).getLong("size"));
        // Multiple picks carry no file contents.
        assertFalse(many.has("contentBase64"));

        id = send("pickVideoFile", new JSObject());
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_CANCELED, null);
        // Cancelling the picker rejects the call with the message "canceled".
        assertEquals("canceled", rejected(await(id, 1)));
    }

    @Test
    public void saveImageToGalleryWritesIntoPictures() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F'};
        // The first row the shadow resolver inserts into the images collection has id 1; writes to
        // that row are captured in written.
        Uri row = Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerOutputStream(row, written);
        JSObject saved = resolved(call("saveImageToGallery",
                args("base64", Base64.encodeToString(jpeg, Base64.DEFAULT), "fileName", "lap-3.jpg")));
        assertTrue(saved.getBoolean("saved"));
        assertEquals(row.toString(), saved.getString("uri"));
        // Both sides are decoded as ISO-8859-1, which maps each byte to one char, so equal strings
        // mean equal bytes.
        assertEquals(new String(jpeg, "ISO-8859-1"), written.toString("ISO-8859-1"));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("lap-3.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/RaceLog", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The first update sets IS_PENDING to 0, making the image visible once its bytes are
        // written.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void copyToCacheCopiesIntoVideoCacheWithProgress() throws Exception {
        File cache = new File(activity.getCacheDir(), "video_cache");
        // A stale file in video_cache that the copy is expected to remove.
        File old = write(cache, "playback_1.mp4", new byte[10]);
        shared().mkdirs();
        // 64 MiB plus one byte (67,108,865). setLength creates the file at that size without
        // writing data.
        long size = 64L * 1024 * 1024 + 1;
        try (RandomAccessFile big = new RandomAccessFile(new File(shared(), "GX010002.mp4"), "rw")) {
            big.setLength(size);
        }
        // The listener is registered first and left open, so progress events are recorded under
        // its callback id.
        String listener = send("addListener", args("eventName", "copyProgress"));
        JSObject copied = resolved(call("copyToCache",
                args("inputVideoUri", "content://" + FILES + "/GX010002.mp4")));
        assertEquals(size, copied.getLong("sizeBytes"));
        File target = new File(Uri.parse(copied.getString("cachedFileUri")).getPath());
        assertEquals(cache, target.getParentFile());
        assertEquals(size, target.length());
        // Copying clears older files from video_cache.
        assertFalse(old.exists());
        // The first progress event already reports every byte as copied.
        assertEquals(size, resolved(await(listener, 1)).getLong("bytesCopied"));
    }

    @Test
    public void extractGpmfReadsTheGpsTrackThenTheBoxesThenDjiGps() throws Exception {
        byte[] devc1 = "DEVC\0\1\0\4GPS5-sample-one".getBytes();
        byte[] devc2 = "DEVC\0\1\0\4GPS5-sample-two".getBytes();
        // Two samples in a "gpmd" track, read only from the file's own boxes because no extractor
        // track is registered for this path.
        File gopro = write(activity.getFilesDir(), "GX010003.mp4", mp4("GoPro MET", "gpmd", devc1, devc2));

        // The platform extractor lists the metadata track: its samples are read.
        File tracked = write(activity.getFilesDir(), "GX010004.mp4", new byte[4096]);
        // The shadow extractor and retriever key their fake tracks and metadata by this data
        // source; the file itself is 4096 zero bytes.
        DataSource source = DataSource.toDataSource(tracked.getAbsolutePath());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        video.setLong(MediaFormat.KEY_DURATION, 12_000_000L);
        ShadowMediaExtractor.addTrack(source, video, new byte[64]);
        MediaFormat meta = new MediaFormat();
        meta.setString(MediaFormat.KEY_MIME, "application/gpmd");
        meta.setLong(MediaFormat.KEY_DURATION, 11_900_000L);
        // One metadata sample as long as both sample payloads together.
        ShadowMediaExtractor.addTrack(source, meta, new byte[devc1.length + devc2.length]);
        ShadowMediaMetadataRetriever.addMetadata(tracked.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DATE, "20261103T091530.000Z");
        JSObject track = resolved(call("extractGpmf", args("inputVideoUri", "file://" + tracked.getAbsolutePath())));
        // A single extractor sample, so nSamples is 1.
        assertEquals(1, track.getInt("nSamples"));
        assertEquals(devc1.length + devc2.length, Base64.decode(track.getString("rawDataBase64"), Base64.DEFAULT).length);
        // The duration comes from the video track's 12,000,000 µs, not the metadata track's 11.9
        // s.
        assertEquals(12.0, track.getDouble("durationS"), 0);
        assertEquals(4096, track.getLong("fileSizeBytes"));
        // The retriever's compact date is rewritten in extended ISO form with milliseconds.
        assertEquals("2026-11-03T09:15:30.000Z", track.getString("creationDateIso"));

        // No track from the extractor: the gpmd boxes are read from the file itself.
        int openFiles = new File("/proc/self/fd").list().length;
        JSObject boxes = resolved(call("extractGpmf", args("inputVideoUri", "file://" + gopro.getAbsolutePath())));
        // Samples read straight from the boxes report nSamples as -1.
        assertEquals(-1, boxes.getInt("nSamples"));
        // The raw data is the sample bytes joined in order, with no separators.
        assertEquals(new String(devc1) + new String(devc2),
                new String(Base64.decode(boxes.getString("rawDataBase64"), Base64.DEFAULT)));
        assertEquals(gopro.length(), boxes.getLong("fileSizeBytes"));
        // No format key here; only the second file type is tagged.
        assertFalse(boxes.has("format"));

        // A DJI file: its protobuf samples come back length-prefixed, with the creation date.
        byte[] pb1 = {0x1a, 3, 0x0a, 1, 0x10};
        byte[] pb2 = {0x1a, 2, 0x0a, 0};
        File dji = write(activity.getFilesDir(), "DJI_0001.mp4", mp4("DJI meta", "djmd", pb1, pb2));
        ShadowMediaMetadataRetriever.addMetadata(dji.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DATE, "2026-11-03T10:00:05Z");
        JSObject djiGps = resolved(call("extractGpmf", args("inputVideoUri", "file://" + dji.getAbsolutePath())));
        assertEquals("dji", djiGps.getString("format"));
        assertEquals(-1, djiGps.getInt("nSamples"));
        ByteBuffer raw = ByteBuffer.wrap(Base64.decode(djiGps.getString("rawDataBase64"), Base64.DEFAULT));
        // Each sample is preceded by a 4-byte length: 4 + 5 + 4 + 4 = 17 bytes.
        assertEquals(4 + pb1.length + 4 + pb2.length, raw.remaining());
        // Both readers close the files they opened.
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        // The first prefix, read big-endian, is the first sample's length, 5.
        assertEquals(pb1.length, raw.getInt());
        // A date without milliseconds comes back with ".000" added.
        assertEquals("2026-11-03T10:00:05.000Z", djiGps.getString("creationDateIso"));
        assertEquals(dji.length(), djiGps.getLong("fileSizeBytes"));
    }

    @Test
    @Config(shadows = ShadowSurfaceEncoder.class)
    public void exportTranscodesIntoExportsAndTheGallery() throws Exception {
        File clip = write(activity.getFilesDir(), "GX010005.mp4", new byte[2048]);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 180);
        // 100,000 µs is 0.1 s, the durationS the reply must report.
        video.setLong(MediaFormat.KEY_DURATION, 100_000L);
        // A video track with no sample data; the extractor reports the track and its format only.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getAbsolutePath()), video, new byte[0]);
        // First video row the shadow resolver inserts; writes to it are captured in gallery.
        Uri row = Uri.parse(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerOutputStream(row, gallery);
        JSObject exported = resolved(call("export", args("inputVideoUri", "file://" + clip.getAbsolutePath(),
                "videoSyncOffsetS", 1.5)));
        File output = new File(Uri.parse(exported.getString("outputUri")).getPath());
        assertEquals(new File(activity.getExternalFilesDir(null), "exports"), output.getParentFile());
        // Output is named overlay_<digits>.mp4 and must exist as a file.
        assertTrue(output.getName().matches("overlay_\\d+\\.mp4") && output.isFile());
        assertEquals(0.1, exported.getDouble("durationS"), 1e-9);
        assertTrue(exported.getBoolean("inGallery"));
        assertEquals(row.toString(), exported.getString("mediaStoreUri"));
        // The gallery copy received as many bytes as the exported file holds.
        assertEquals(output.length(), gallery.size());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(output.getName(), values.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("Movies/RaceLog", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
    }

    @Test
    public void clearExportCacheDeletesTheExportedMp4s() throws Exception {
        // .mp4 files are placed in three folders; a fourth file has the upper-case extension.
        File kartlog = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "kartlog");
        File a = write(kartlog, "review_1.mp4", new byte[1000]);
        File upper = write(kartlog, "review_2.MP4", new byte[5]);
        File b = write(new File(activity.getFilesDir(), "exports"), "review_3.mp4", new byte[234]);
        File c = write(new File(activity.getExternalFilesDir(null), "exports"), "overlay_4.mp4", new byte[66]);
        JSObject cleared = resolved(call("clearExportCache", new JSObject()));
        assertEquals(3, cleared.getInt("deletedCount"));
        // 1000 + 234 + 66 = 1300. The 5-byte .MP4 is neither deleted nor counted, because the
        // extension match is case-sensitive.
        assertEquals(1300, cleared.getLong("freedBytes"));
        assertFalse(a.exists() || b.exists() || c.exists());
        assertTrue(upper.exists());
    }

    @Test
    public void rejectsMissingKeysBadOverlayJsonAndVideosWithoutGps() throws Exception {
        // Each missing required key rejects the call with the plugin's message naming that key.
        assertEquals("sessionId 必填", rejected(call("openAnalysisActivity", args("sessionTitle", "x"))));
        assertEquals("sessionId 必填", rejected(call("openVideoReview", new JSObject())));
        assertEquals("base64 必填", rejected(call("saveImageToGallery", args("fileName", "a.jpg"))));
        assertEquals("inputVideoUri 必填", rejected(call("copyToCache", new JSObject())));

        File video = write(activity.getFilesDir(), "plain.mp4", new byte[512]);
        // Truncated JSON, so reading the overlay file fails.
        File overlay = write(activity.getFilesDir(), "overlay.json", "{\"events\": [".getBytes());
        String bad = rejected(call("export", args("inputVideoUri", "file://" + video.getAbsolutePath(),
                "overlayJsonPath", "file://" + overlay.getAbsolutePath())));
        // The message starts with a fixed prefix, followed by the parser's own text.
        assertTrue(bad, bad.startsWith("overlayJsonPath 解析失败: "));
        // A failed export leaves nothing in the exports directory.
        assertFalse(new File(activity.getExternalFilesDir(null), "exports").list().length > 0);

        // Zero bytes with no extractor track and no boxes, so neither reader finds GPS data.
        JSObject none = call("extractGpmf", args("inputVideoUri", "file://" + video.getAbsolutePath()));
        assertEquals("no_gpmd_track", rejected(none));
        // The same token is both the message and the error code.
        assertEquals("no_gpmd_track", none.getJSObject("error").getString("code"));
    }
}
