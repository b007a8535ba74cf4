/*
 * Builds GPMF KLV byte streams by hand and checks that GpmfGpsParser.parse scales GPS5 values by
 * the SCAL divisors, drops zero samples, spreads sample times over the given interval, and yields
 * nothing without SCAL or when a record is cut short.
 */
package cn.drasano.videooverlay.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GoPro GPMF telemetry → GPS samples, as the video↔session matching reads it. */
@RunWith(RobolectricTestRunner.class)
public class GpmfGpsParserTest {

    /** A KLV record: four-char key, type, sample size, repeat, payload padded to 4 bytes. */
    static byte[] klv(String key, char type, int size, int repeat, int... values) {
        int len = size * repeat;
        // Eight header bytes, then size times repeat payload bytes rounded up to a multiple of 4:
        // 20 × 3 = 60 stays 60, and 0 × 0 leaves a bare header.
        ByteBuffer b = ByteBuffer.allocate(8 + ((len + 3) & ~3));
        // ByteBuffer writes big-endian by default, so repeat is stored in network byte order.
        b.put(key.getBytes()).put((byte) type).put((byte) size).putShort((short) repeat);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void scaledGps5SamplesAreTimedAcrossTheInterval() {
        byte[] data = join(
                klv("DEVC", '\0', 0, 0), klv("STRM", '\0', 0, 0),
                klv("SCAL", 'l', 4, 5, 10000000, 10000000, 1000, 1000, 100),
                klv("GPS5", 'l', 20, 3,
                        223456789, 1134567890, 5000, 10000, 0,
                        0, 0, 0, 0, 0, // no fix: dropped
                        223460000, 1134570000, 5000, 20000, 0));
        // Lat 223456789 / 1e7 = 22.3456789 and speed 10000 / 1000 = 10 m/s = 36 km/h. The kept
        // samples are the first and third of three, timed 0.0 and 4.0 across the 4 s interval.
        List<GpsSample> s = GpmfGpsParser.parse(data, 4.0);
        assertEquals(2, s.size());
        assertEquals(22.3456789, s.get(0).lat, 1e-9);
        assertEquals(113.456789, s.get(0).lon, 1e-9);
        assertEquals(36.0, s.get(0).speedKmh, 1e-3);
        assertEquals(72.0, s.get(1).speedKmh, 1e-3);
        assertEquals(0.0, s.get(0).timeS, 1e-9);
        assertEquals(4.0, s.get(1).timeS, 1e-9);
    }

    @Test
    public void gps5WithoutScalOrTruncatedYieldsNothing() {
        byte[] gps = klv("GPS5", 'l', 20, 1, 223456789, 1134567890, 5000, 10000, 0);
        assertTrue(GpmfGpsParser.parse(gps, 1.0).isEmpty());
        byte[] scal = klv("SCAL", 'l', 4, 5, 10000000, 10000000, 1000, 1000, 100);
        // Dropping the last 4 bytes leaves the GPS5 payload shorter than its declared 20 × 1
        // bytes.
        byte[] cut = join(scal, java.util.Arrays.copyOf(gps, gps.length - 4));
        assertTrue(GpmfGpsParser.parse(cut, 1.0).isEmpty());
    }
}
