package cn.drasano.videooverlay.match;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parse GoPro-style GPMF telemetry from a metadata track byte array.
 * <pre>
 * Stream layout (per GPMF spec):
 *   Record: Key(4 ASCII) | Type(1) | Size(1) | Repeat(2 BE) | Payload(Size*Repeat, padded to 4B)
 * STRM / DEVC containers are walked into; SCAL and GPS5 are decoded, other records are skipped.
 * GPS5 payload entries are int32[5], divided by the preceding SCAL.
 * </pre>
 *
 * <p>One GpsSample is emitted per valid GPS5 entry.
 */
public class GpmfGpsParser {

    private static final String TAG = "GpmfGpsParser";

    /** Parse and return a dense stream of GPS samples from {@code data}. */
    public static List<GpsSample> parse(byte[] data, double sampleIntervalS) {
        List<GpsSample> out = new ArrayList<>();
        // Input shorter than 16 bytes yields an empty list rather than an error.
        if (data == null || data.length < 16) return out;
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        // We do an iterative scan: read key tags, handle SCAL if seen, emit GPS5 entries.
        // To keep this simple we treat all nested structure as a flat list of records.
        int[] pendingScal = null;
        try {
            // Each record header takes 8 bytes: a four-byte key, type, size and a two-byte repeat
            // count.
            while (buf.remaining() >= 8) {
                String key = readFourCC(buf);
                if (key == null) break;
                int type = buf.get() & 0xff;
                int sampleSize = buf.get() & 0xff;
                int repeat = buf.getShort() & 0xffff;
                // Both factors are unsigned, at most 255 and 65535, so the product cannot overflow
                // an int.
                int payloadLen = sampleSize * repeat;
                // Rounds up to a multiple of 4; for example, a 6-byte payload occupies 8 bytes.
                int payloadPadded = (payloadLen + 3) & ~3;

                if (payloadLen < 0 || payloadPadded > buf.remaining()) {
                    // truncated stream; stop
                    Log.w(TAG, "out-of-range payload at " + key + " size=" + payloadLen);
                    break;
                }

                // Only the first five divisors are kept. Any further SCAL entries are skipped
                // along with the padding.
                if ("SCAL".equals(key) && type == 'l' && sampleSize == 4 && repeat >= 5) {
                    int[] s = new int[5];
                    for (int i = 0; i < 5; i++) s[i] = buf.getInt();
                    // The scan is flat, so this SCAL applies to every later GPS5 until the next
                    // SCAL, even one in another stream.
                    pendingScal = s;
                    // skip rest of payload, align to 4
                    int skipped = 4 * 5;
                    ((Buffer) buf).position(buf.position() + (payloadPadded - skipped));
                } else if ("GPS5".equals(key) && type == 'l' && sampleSize == 20) {
                    // Each repeat holds 5 int32. Total ints = repeat * 5.
                    int n = repeat * 5;
                    int[] raw = new int[n];
                    for (int i = 0; i < n; i++) raw[i] = buf.getInt();
                    // align
                    int skipped = n * 4;
                    ((Buffer) buf).position(buf.position() + (payloadPadded - skipped));
                    // The payload is already consumed at this point, so dropping the samples
                    // leaves the scan aligned.
                    if (pendingScal == null) continue; // can't scale without SCAL
                    for (int i = 0; i < repeat; i++) {
                        int base = i * 5;
                        // Each field is divided by the SCAL entry at the same index; raw 223456789
                        // over 10000000 gives 22.3456789.
                        double lat = raw[base + 0] / (double) pendingScal[0];
                        double lon = raw[base + 1] / (double) pendingScal[1];
                        // speed in m/s is taken from index 3; the other fields are ignored
                        double vkmh = (raw[base + 3] / (double) pendingScal[3]) * 3.6;
                        if (Math.abs(lat) < 0.001 && Math.abs(lon) < 0.001) continue; // no-fix zeros
                        // Coordinates outside the valid degree ranges are dropped instead of being
                        // emitted.
                        if (Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) continue;
                        // A timeS of -1 marks the time as unassigned. It is filled in below only
                        // when a positive interval is given.
                        out.add(new GpsSample(-1, lat, lon, (float) vkmh));
                    }
                } else if ("STRM".equals(key) || "DEVC".equals(key)) {
                    // no payload to skip — descend into children
                } else {
                    // Unknown key — skip payload + padding
                    ((Buffer) buf).position(buf.position() + payloadPadded);
                }
            }
        } catch (Throwable t) {
            // Any error ends the scan, but samples collected so far are kept and still timed
            // below.
            Log.w(TAG, "parse error at offset " + buf.position(), t);
        }
        Log.i(TAG, "GPMF parsed: " + out.size() + " GPS samples (raw bytes=" + data.length + ")");
        // If a time value was given, distribute evenly. Otherwise timeS stays -1.
        if (!out.isEmpty() && sampleIntervalS > 0) {
            // Times run from 0 to sampleIntervalS across the whole list. Five samples with 10 give
            // 0, 2.5, 5, 7.5 and 10, and a single sample gets 0.
            List<GpsSample> timed = new ArrayList<>(out.size());
            for (int i = 0; i < out.size(); i++) {
                GpsSample s = out.get(i);
                timed.add(new GpsSample(i * sampleIntervalS / Math.max(1, out.size() - 1), s.lat, s.lon, s.speedKmh));
            }
            return timed;
        }
        return out;
    }

    /** Evenly subsample the parsed samples down to {@code targetCount} points. */
    public static List<GpsSample> parseSparse(byte[] data, double sampleIntervalS, int targetCount) {
        List<GpsSample> dense = parse(data, sampleIntervalS);
        // When there are no more samples than targetCount, the dense list is returned unchanged.
        if (dense.size() <= targetCount) return dense;
        List<GpsSample> out = new ArrayList<>(targetCount);
        // Picks index round(i*(N-1)/(T-1)), so the first and last samples are always kept. N=10
        // and T=4 pick 0, 3, 6 and 9.
        for (int i = 0; i < targetCount; i++) {
            out.add(dense.get((int) Math.round((double) i * (dense.size() - 1) / (targetCount - 1))));
        }
        return out;
    }

    private static String readFourCC(ByteBuffer buf) {
        if (buf.remaining() < 4) return null;
        byte[] b = new byte[4];
        buf.get(b);
        // an all-zero key means padding or the end of the data
        if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0) return null;
        return new String(b);
    }
}
