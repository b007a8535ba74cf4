/*
 * Builds a minimal MP4 in memory from nested boxes and checks that AppUtils.readGpmdFromUri
 * returns the sample bytes of the track whose sample entry format is gpmd. This must hold even
 * when another meta track comes first. box writes a 4-byte big-endian size that includes the
 * 8-byte header, then the 4-character type and the body.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GoPro telemetry (GPMD) read from a made-up MP4 through AppUtils.readGpmdFromUri. */
@RunWith(RobolectricTestRunner.class)
public class GpmdReaderTest {
    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** A meta-handler trak whose samples (sizes, one chunk at offset) have sample entry format. */
    private static byte[] trak(String format, int offset, int... sizes) {
        // stsz holds version/flags, a zero fixed size so the per-sample table follows, the sample
        // count, then each size. For example, sizes {6,6} give {0,0,2,6,6}.
        int[] stsz = new int[sizes.length + 3];
        stsz[2] = sizes.length;
        System.arraycopy(sizes, 0, stsz, 3, sizes.length);
        // stsc puts every sample in chunk 1 and stco gives that one chunk's offset, so the samples
        // are read back to back from offset.
        return box("trak", box("mdia",
                box("hdlr", ints(0, 0), ascii("meta"), new byte[13]),
                box("minf", box("stbl",
                        box("stsd", ints(0, 1, 16), ascii(format), new byte[8]),
                        box("stsc", ints(0, 1, 1, sizes.length, 1)),
                        box("stsz", ints(stsz)),
                        box("stco", ints(0, 1, offset))))));
    }

    @Test
    public void readsTheGpmdTrackAfterAnotherMetaTrack() throws Exception {
        byte[] ftyp = box("ftyp", ascii("isom"), ints(0));
        byte[] mdat = box("mdat", ascii("FDSCxxGPMF-AGPMF-B"));
        // Sample data starts after ftyp and mdat's 8-byte header. The fdsc sample is the first 6
        // bytes, and the two 6-byte gpmd samples follow it.
        int data = ftyp.length + 8;
        byte[] moov = box("moov", trak("fdsc", data, 6), trak("gpmd", data + 6, 6, 6));
        File mp4 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gopro.mp4");
        Files.write(mp4.toPath(), concat(ftyp, mdat, moov));

        byte[] gpmd = AppUtils.readGpmdFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(mp4));
        // The two gpmd samples come back joined in order, and the fdsc bytes are left out.
        assertEquals("GPMF-AGPMF-B", new String(gpmd, StandardCharsets.US_ASCII));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
