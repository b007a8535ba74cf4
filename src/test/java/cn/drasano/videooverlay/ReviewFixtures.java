/*
 * Builds the inputs for review-screen tests: overlay and analysis JSON for a made-up two-lap
 * session, a silent WAV, a GoPro-style MP4 with GPS5 samples in a gpmd track, and a
 * ContentProvider that serves files from one folder. The GPS5 track follows the overlay's eastward
 * path (x = 40 m/s · t from LAT, LON), so a video built with offsetS lines up with the session at
 * that offset, and a non-zero dLat moves it off the track. VideoProvider is set up through static
 * fields, so whatever a test sets there stays visible to every provider call until it is changed.
 */
package cn.drasano.videooverlay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Session files of a made-up session (a straight 40 m/s run east of the projection centre, two
 * laps) and made-up videos for the review screen tests.
 */
final class ReviewFixtures {
    /**
     * LAT and LON are both written as the projection centre in analysisJson and used as the base
     * of every GPS5 coordinate.
     */
    static final double LAT = 31.2;
    static final double LON = 121.4;

    private ReviewFixtures() {}

    static File write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        // Parent folders are created, so names with subfolders work.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    static File write(File dir, String name, String text) throws IOException {
        return write(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Overlay timeline: one event per second for 80 s at x = 40 m/s * t; laps 1 (10..40 s) and 2 (41..72 s). */
    static String overlayJson() {
        StringBuilder ev = new StringBuilder();
        // 81 events, one for each t from 0 to 80 inclusive.
        for (int t = 0; t <= 80; t++) {
            // Lap 1 for t 10..40, lap 2 for t 41..71, and -1 otherwise, which is written as JSON
            // null. For example, t = 72 gives -1.
            int lap = t >= 10 && t <= 40 ? 1 : (t >= 41 && t < 72 ? 2 : -1);
            // The sector is seconds into the lap divided by 10, capped at 2. At t = 41 this is 0
            // (S1); at t = 35 it is 25 / 10 = 2 (S3); at t = 40 it is 30 / 10 = 3, capped to 2, so
            // S3.
            String sector = lap < 0 ? "null" : "\"S" + (1 + Math.min(2, ((t - (lap == 1 ? 10 : 41)) / 10))) + "\"";
            if (ev.length() > 0) ev.append(',');
            // Speed is 36 + t % 7, giving 36..42. Progress is seconds into the lap mod 31 over 31;
            // for example, t = 25 gives 15 / 31 ≈ 0.484. x = 40 · t, so t = 20 lands on S1's
            // boundary at 800 and t = 30 on S2's at 1200. Locale.US keeps '.' as the decimal
            // point.
            ev.append(String.format(Locale.US,
                    "{\"t_v\":%d,\"speed_kmh\":%.1f,\"lap\":%s,\"sector\":%s,\"progress\":%s,\"cur_xy\":[%d,0],"
                            + "\"state\":\"%s\",\"lat_g\":0.3,\"lon_g\":0.1}",
                    t, 36.0 + t % 7, lap < 0 ? "null" : lap, sector,
                    lap < 0 ? "null" : String.valueOf(((t - (lap == 1 ? 10 : 41)) % 31) / 31.0),
                    40 * t, lap < 0 ? "non_racing" : "racing"));
        }
        // duration_s 80 matches the last event, and the best-lap window 10..40 is lap 1.
        return "{\"sync_offset_s\":0,\"best_lap_video_t_start\":10,\"best_lap_video_t_end\":40,"
                + "\"video_meta\":{\"duration_s\":80},"
                + "\"aggregate_sector_bests\":{\"sectors\":{\"S1\":9.9,\"S2\":10.0,\"S3\":10.1}},"
                + "\"events\":[" + ev + "]}";
    }

    static String analysisJson() {
        // Lap 1 (30.0 s) is faster than lap 2 (31.2 s). Only S1 has per-lap times and a best; S2
        // and S3 have empty per_lap_all lists.
        return "{\"start_finish_xy\":[0,0],\"session\":{\"projection_center_latlon\":[" + LAT + "," + LON + "]},"
                + "\"best_lap_idx\":0,"
                + "\"laps\":[{\"index\":1,\"start_t_s\":10,\"end_t_s\":40,\"lap_time_s\":30.0,\"is_valid\":true,\"phase\":\"racing\"},"
                + "{\"index\":2,\"start_t_s\":41,\"end_t_s\":72,\"lap_time_s\":31.2,\"is_valid\":true,\"phase\":\"racing\"}],"
                + "\"sectors\":[{\"id\":\"S1\",\"boundary_end_xy\":[800,0],\"best_time_s\":9.9,\"best_lap\":1,\"to_pct\":0.33,"
                + "\"per_lap_all\":[{\"lap\":1,\"time_s\":9.9,\"delta_to_best_s\":0},{\"lap\":2,\"time_s\":10.3,\"delta_to_best_s\":0.4}]},"
                + "{\"id\":\"S2\",\"boundary_end_xy\":[1200,0],\"to_pct\":0.66,\"per_lap_all\":[]},"
                + "{\"id\":\"S3\",\"to_pct\":1.0,\"per_lap_all\":[]}]}";
    }

    /** A silent 16-bit mono PCM WAV, which the player can play on the host. */
    static byte[] wav(int seconds) {
        // 8000 Hz mono at 2 bytes per sample gives a byte rate of 16000 and a block align of 2.
        int rate = 8000;
        int n = rate * seconds;
        // 44 header bytes followed by n · 2 data bytes, which a fresh ByteBuffer leaves at zero,
        // so the audio is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is 36 + data size. For seconds = 2: n =
        // 16000, 32000 data bytes, and a RIFF size of 32036. The fmt chunk is 16 bytes with format
        // 1 (PCM) and 1 channel.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        return b.array();
    }

    /** GoPro GPMF payload: GPS5 positions of the session track with the video offset (dLat moves it away). */
    static byte[] gpmf(double offsetS, int seconds, double dLat) {
        // 20 bytes per sample: five big-endian ints (the ByteBuffer default), one sample per
        // second including both ends.
        ByteBuffer gps = ByteBuffer.allocate(20 * (seconds + 1));
        // One degree of longitude is taken as 111320 m · cos(lat), which converts metres east into
        // degrees.
        double cos = Math.cos(Math.toRadians(LAT));
        for (int i = 0; i <= seconds; i++) {
            // Sample i sits where the session is at time i + offsetS. With offsetS = 10, sample 0
            // is at x = 400 m, the overlay event at t = 10.
            double x = 40.0 * (i + offsetS);
            // Degrees × 1e7, rounded, matching the 1e7 SCAL divisor. The last three values divided
            // by the SCAL entries 1000, 1000 and 100 come to 5, 10 and 0.
            gps.putInt((int) Math.round((LAT + dLat) * 1e7))
                    .putInt((int) Math.round((LON + x / (111320.0 * cos)) * 1e7))
                    .putInt(5000).putInt(10000).putInt(0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With size 0, klv writes type byte 0 and no payload, so DEVC and STRM are bare 8-byte
        // headers.
        klv(out, "DEVC", 0, 0, new byte[0]);
        klv(out, "STRM", 0, 0, new byte[0]);
        // Five int32 divisors, one per GPS5 field, written as type 'l', size 4, repeat 5.
        ByteBuffer scal = ByteBuffer.allocate(20).putInt(10000000).putInt(10000000).putInt(1000).putInt(1000).putInt(100);
        klv(out, "SCAL", 4, 5, scal.array());
        klv(out, "GPS5", 20, seconds + 1, gps.array());
        return out.toByteArray();
    }

    private static void klv(ByteArrayOutputStream out, String key, int size, int repeat, byte[] payload) {
        // The header is 8 bytes: a 4-character key, a type byte, a struct size byte and a 16-bit
        // repeat. The payload is padded up to a multiple of 4 by (len + 3) & ~3; for example, 21
        // becomes 24.
        ByteBuffer b = ByteBuffer.allocate(8 + ((payload.length + 3) & ~3));
        b.put(key.getBytes()).put((byte) (size == 0 ? 0 : 'l')).put((byte) size).putShort((short) repeat).put(payload);
        // The whole capacity is written, zero padding included.
        out.write(b.array(), 0, b.capacity());
    }

    /** An MP4 whose only track is a GoPro gpmd metadata track holding the payload as one sample. */
    static byte[] goproMp4(byte[] gpmf) {
        // The ftyp box is 16 bytes: major brand mp41 and a zero minor version.
        byte[] ftyp = box("ftyp", "mp41".getBytes(), new byte[4]);
        byte[] mdat = box("mdat", gpmf);
        // Handler type "meta" after a zero version/flags word and pre_defined; the rest stays
        // zero.
        ByteBuffer hdlr = ByteBuffer.allocate(24).putInt(0).putInt(0).put("meta".getBytes());
        // One 16-byte sample entry of format gpmd.
        ByteBuffer stsd = ByteBuffer.allocate(24).putInt(0).putInt(1).putInt(16).put("gpmd".getBytes());
        // One entry: first chunk 1, one sample per chunk, description index 1.
        ByteBuffer stsc = ByteBuffer.allocate(20).putInt(0).putInt(1).putInt(1).putInt(1).putInt(1);
        // A sample size of 0 means sizes are listed per sample: one sample of the payload's
        // length.
        ByteBuffer stsz = ByteBuffer.allocate(16).putInt(0).putInt(0).putInt(1).putInt(gpmf.length);
        // The payload starts after ftyp (16 bytes) and mdat's 8-byte header, at offset 24. This
        // holds only because ftyp and then mdat are written first, as below.
        ByteBuffer stco = ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(ftyp.length + 8);
        byte[] stbl = box("stbl", box("stsd", stsd.array()), box("stsc", stsc.array()), box("stsz", stsz.array()),
                box("stco", stco.array()));
        byte[] moov = box("moov", box("trak", box("mdia", box("hdlr", hdlr.array()), box("minf", stbl))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp, 0, ftyp.length);
        out.write(mdat, 0, mdat.length);
        out.write(moov, 0, moov.length);
        return out.toByteArray();
    }

    /**
     * Each box is a 32-bit big-endian length that counts its own 8-byte header, then the
     * 4-character type, then the parts in order.
     */
    private static byte[] box(String type, byte[]... parts) {
        int len = 8;
        for (byte[] p : parts) len += p.length;
        ByteBuffer b = ByteBuffer.allocate(len).putInt(len).put(type.getBytes());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    /** A document provider serving files of one folder, as the system picker's provider does. */
    public static final class VideoProvider extends ContentProvider {
        /**
         * Every URI names a file in this folder by its last path segment.
         */
        static File root;
        /** While set, threads other than the player's wait here before a file is opened. */
        static volatile java.util.concurrent.CountDownLatch hold;
        /** While set, the player reads this playable file in place of the one asked for. */
        static volatile String playerFile;

        @Override public boolean onCreate() { return true; }

        /**
         * Returns null for a missing file; otherwise a one-row cursor with the display name and
         * size.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            File f = new File(root, uri.getLastPathSegment());
            if (!f.exists()) return null;
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The player's threads are recognised by the "ExoPlayer" prefix of the thread name.
            boolean player = Thread.currentThread().getName().startsWith("ExoPlayer");
            // The volatile field is read once into a local, so a test clearing it between the
            // check and the await cannot cause a null dereference.
            java.util.concurrent.CountDownLatch h = hold;
            if (h != null && !player) {
                // Waits at most 30 s. After a timeout or an interrupt the file is opened anyway.
                try { h.await(30, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            }
            // The substitution applies only to the player's threads; every other reader gets the
            // requested file.
            String name = player && playerFile != null ? playerFile : uri.getLastPathSegment();
            return ParcelFileDescriptor.open(new File(root, name), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every URI reports video/mp4, whatever the file holds.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
