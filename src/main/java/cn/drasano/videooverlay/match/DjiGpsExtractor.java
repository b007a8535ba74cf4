/*
 * Reads GPS positions from a timed-metadata track embedded in an MP4 file, and can also dump that
 * track's raw samples. Both public paths open a FileChannel from the Uri, scan the box tree for
 * the track whose handler name holds the marker string, and read its sample offsets and sizes from
 * the stbl box. extractSparse decodes a fixed number of evenly spaced samples with the small
 * protobuf reader at the bottom. extractRawLengthPrefixed copies every sample out unparsed. All
 * reads share one channel and reposition it before each read, so no helper relies on where a
 * previous call left the channel.
 */
package cn.drasano.videooverlay.match;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DJI MP4 embedded GPS metadata extractor.
 *
 * <p>DJI embeds a protobuf metadata track in MP4 files (handler name containing "DJI").
 * This class locates the 'stbl' box of that track, parses sample offsets/sizes,
 * and extracts time/lat/lng from the protobuf payload.
 *
 * <p>Uses channel.read(ByteBuffer) for bulk IO.
 */
public class DjiGpsExtractor {
    private static final String TAG = "DjiGpsExtractor";
    /**
     * Number of samples decoded when the caller gives no count, whatever the track length.
     */
    private static final int DEFAULT_TARGET_SAMPLES = 40;
    /**
     * Size limit for a sample decoded as protobuf; the raw dump allows 64 times this, 4,194,304
     * bytes.
     */
    private static final int MAX_SAMPLE_BYTES = 65536;

    /**
     * Extract sparse GPS samples from a DJI MP4 file.
     * Locates the DJI meta track via box scanning, parses the stbl sample table,
     * and decodes protobuf payloads for lat/lng.
     *
     * @param context   App context for content resolver
     * @param uri       MP4 file URI
     * @param durationSec Video duration in seconds (for time distribution)
     * @return List of GPS samples with time/lat/lng
     */
    public static List<GpsSample> extractSparse(Context context, Uri uri, double durationSec) {
        return extractSparse(context, uri, durationSec, DEFAULT_TARGET_SAMPLES);
    }

    /**
     * Same as the three-argument form, but decodes up to targetSamples spaced samples. It never
     * throws: any failure is logged and the points gathered so far are returned.
     */
    public static List<GpsSample> extractSparse(
            Context context, Uri uri, double durationSec, int targetSamples) {
        List<GpsSample> out = new ArrayList<>();
        ParcelFileDescriptor pfd = null;
        RandomAccessFile raf = null;
        try {
            FileChannel channel;
            // A file: Uri is opened directly by path, and any other scheme goes through the
            // content resolver as a read-only descriptor.
            if ("file".equals(uri.getScheme())) {
                channel = (raf = new RandomAccessFile(uri.getPath(), "r")).getChannel();
            } else {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return out;
                channel = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            }
            extractInternal(channel, durationSec, targetSamples, out);
        } catch (Throwable t) {
            Log.w(TAG, "extract failed", t);
        } finally {
            // Each handle is closed in its own try so that a failure closing one does not skip the
            // other.
            if (pfd != null) try { pfd.close(); } catch (Throwable ignored) {}
            if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * Extract raw length-prefixed stbl sample data.
     *
     * <p>Returns: repeated records of [4-byte big-endian size][sample data].
     * Samples with invalid offsets/sizes are encoded as 4-byte zero-size entries.
     *
     * <p>stbl parsing only, no protobuf decoding.
     */
    public static byte[] extractRawLengthPrefixed(Context context, Uri uri) {
        ParcelFileDescriptor pfd = null;
        RandomAccessFile raf = null;
        try {
            FileChannel channel;
            if ("file".equals(uri.getScheme())) {
                channel = (raf = new RandomAccessFile(uri.getPath(), "r")).getChannel();
            } else {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                // A null return here, as in every failure below, tells the caller no data could be
                // read.
                if (pfd == null) return null;
                channel = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            }
            return extractRawLengthPrefixedFromChannel(channel);
        } catch (Throwable t) {
            Log.w(TAG, "extractRawLengthPrefixed failed", t);
            return null;
        } finally {
            if (pfd != null) try { pfd.close(); } catch (Throwable ignored) {}
            if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
        }
    }

    /** Extract raw length-prefixed stbl samples from an already-open channel. */
    public static byte[] extractRawLengthPrefixedFromChannel(FileChannel channel) throws IOException {
        long fileSize = channel.size();
        // stbl holds the content start and end offsets of the sample table box, or is null when no
        // track matches.
        long[] stbl = findDjiStbl(channel, fileSize);
        if (stbl == null) return null;

        long[] offsets = parseStblOffsets(channel, stbl[0], stbl[1]);
        int[] sizes = parseStblSizes(channel, stbl[0], stbl[1]);
        if (offsets == null || sizes == null || offsets.length == 0) return null;

        // The offset table and the size table can differ in length, so only the shorter count is
        // walked.
        int n = Math.min(offsets.length, sizes.length);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1048576);
        int validCount = 0;

        for (int i = 0; i < n; i++) {
            int sz = sizes[i];
            // A rejected sample still writes a zero length, so record i in the output always
            // matches sample i in the track.
            if (sz <= 0 || sz > MAX_SAMPLE_BYTES * 64) {
                // Invalid sample: write 4-byte zero size
                baos.write(0);
                baos.write(0);
                baos.write(0);
                baos.write(0);
                continue;
            }

            byte[] payload = new byte[sz];
            channel.position(offsets[i]);
            int read = channel.read(ByteBuffer.wrap(payload));
            if (read != sz) {
                baos.write(0);
                baos.write(0);
                baos.write(0);
                baos.write(0);
                continue;
            }

            // Write 4-byte big-endian length prefix
            baos.write((sz >>> 24) & 0xFF);
            baos.write((sz >>> 16) & 0xFF);
            baos.write((sz >>> 8) & 0xFF);
            baos.write(sz & 0xFF);
            // Example: a 300-byte sample is written as 00 00 01 2C followed by its 300 bytes.
            baos.write(payload, 0, sz);
            validCount++;
        }

        Log.i(TAG, "extractRawLengthPrefixed: " + validCount + "/" + n
                + " samples, " + baos.size() + " bytes");
        // An output holding only zero-length records is reported as null, the same as finding no
        // track.
        return validCount > 0 ? baos.toByteArray() : null;
    }

    // ── Internal extraction ──────────────────────────────────────────────────

    private static void extractInternal(FileChannel channel, double durationSec,
                                        int targetSamples, List<GpsSample> out) throws IOException {
        long fileSize = channel.size();
        long[] stbl = findDjiStbl(channel, fileSize);
        // A file without the tagged track leaves out empty, which is not treated as an error.
        if (stbl == null) { Log.i(TAG, "no DJI meta track found"); return; }
        Log.i(TAG, "DJI stbl at [" + stbl[0] + ".." + stbl[1] + "]");

        long[] offsets = parseStblOffsets(channel, stbl[0], stbl[1]);
        int[] sizes = parseStblSizes(channel, stbl[0], stbl[1]);
        if (offsets == null || sizes == null || offsets.length == 0) {
            Log.w(TAG, "stbl parse failed");
            return;
        }

        int n = Math.min(offsets.length, sizes.length);
        // Assume 1 sample per chunk
        Log.i(TAG, "DJI samples: " + n + " (chunks, assumed 1 sample/chunk)");

        // Index 0 is skipped when the track has more than one sample. With a single sample, start
        // and end are both 0.
        int startIdx = Math.min(1, n - 1);
        int endIdx = n - 1;
        int total = targetSamples;
        int[] wantIndices = new int[total];
        // Indices are spread evenly from startIdx to endIdx. Example: n = 101 and total = 40 gives
        // 1 + round(99 * i / 39), so i = 0 is 1, i = 1 is 4 and i = 39 is 100. When n is below
        // total, rounding repeats indices, so the same sample can be decoded more than once.
        for (int i = 0; i < total; i++) {
            int pos = startIdx + (int) Math.round((endIdx - startIdx) * (double) i
                    / Math.max(1, total - 1));
            wantIndices[i] = pos;
        }

        // The first positive timestamp seen becomes time zero, so the first decoded point gets
        // elapsed time 0.
        long firstUs = -1;

        for (int i = 0; i < total; i++) {
            int sIdx = wantIndices[i];
            if (sIdx >= n) continue;
            long offset = offsets[sIdx];
            int size = sizes[sIdx];
            // Samples larger than MAX_SAMPLE_BYTES are skipped here. The raw dump keeps samples up
            // to 64 times larger.
            if (size <= 0 || size > MAX_SAMPLE_BYTES) continue;

            byte[] payload = new byte[size];
            channel.position(offset);
            int bytesRead = channel.read(ByteBuffer.wrap(payload));
            if (bytesRead != size) continue;

            // Payload layout read below: root field 3 is a wrapper message. Its field 1 holds a
            // timestamp message whose varint field 2 is in microseconds. Its field 4, then field
            // 2, then field 1 reach the coordinate message.
            Map<Integer, List<PbField>> root = parseMsg(payload, 0, payload.length);
            Map<Integer, List<PbField>> wrapper = getNestedMsg(root, 3);
            if (wrapper == null) continue;

            Map<Integer, List<PbField>> timeMsg = getNestedMsg(wrapper, 1);
            long us = timeMsg != null ? getVarint(timeMsg, 2, -1) : -1;
            if (us > 0 && firstUs < 0) firstUs = us;
            // Example: timestamps 5,000,000 and 7,500,000 microseconds give 2.5 seconds for the
            // second point. Without a timestamp the value is -1.
            double elapsedSec = (us > 0 && firstUs > 0) ? (us - firstUs) / 1_000_000.0 : -1;

            Map<Integer, List<PbField>> gpsWrapper = getNestedMsg(wrapper, 4);
            if (gpsWrapper == null) continue;
            Map<Integer, List<PbField>> gpsInner = getNestedMsg(gpsWrapper, 2);
            if (gpsInner == null) continue;
            Map<Integer, List<PbField>> coordMsg = getNestedMsg(gpsInner, 1);
            if (coordMsg == null) continue;

            // Latitude is field 2 and longitude is field 3, each a little-endian double (wire type
            // 1).
            Double lat = getDoubleLE(coordMsg, 2);
            Double lng = getDoubleLE(coordMsg, 3);
            if (lat == null || lng == null) continue;
            // A position within 0.001 of 0,0 on both axes is taken as having no fix and dropped.
            if (Math.abs(lat) < 0.001 && Math.abs(lng) < 0.001) continue;
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) continue;

            // Without a timestamp, time is spread over the clip by index. Example: sample 50 of
            // 100 in a 60-second video gives 30 seconds.
            double t = elapsedSec >= 0 ? elapsedSec : (sIdx * durationSec / n);
            out.add(new GpsSample(t, lat, lng, -1));
        }
        Log.i(TAG, "DJI extracted " + out.size() + "/" + total + " valid GPS samples");
    }

    // ── Internal: MP4 box scanning helpers ───────────────────────────────────

    /** Find the 'stbl' box of the DJI metadata track. */
    private static long[] findDjiStbl(FileChannel fc, long fileSize) throws IOException {
        // First pass walks top-level boxes only, to find moov and its content range.
        long moovS = -1, moovE = -1;
        long pos = 0;
        while (pos < fileSize) {
            BoxHeader h = readBoxHeader(fc, pos);
            if (h == null) break;
            if ("moov".equals(h.type)) { moovS = h.contentStart; moovE = h.boxEnd; break; }
            pos = h.boxEnd;
        }
        if (moovS < 0) return null;

        pos = moovS;
        // Second pass looks at each trak inside moov. The first track whose handler name matches
        // wins.
        while (pos < moovE) {
            BoxHeader h = readBoxHeader(fc, pos);
            if (h == null) break;
            if (!"trak".equals(h.type)) { pos = h.boxEnd; continue; }

            long[] mdia = findChildBox(fc, h.contentStart, h.boxEnd, "mdia");
            if (mdia == null) { pos = h.boxEnd; continue; }

            long[] hdlr = findChildBox(fc, mdia[0], mdia[1], "hdlr");
            boolean isDji = false;
            if (hdlr != null) {
                // At most 512 bytes of hdlr are read, which is enough to hold the handler name.
                byte[] hdlrBytes = new byte[(int) Math.min(hdlr[1] - hdlr[0], 512)];
                fc.position(hdlr[0]);
                fc.read(ByteBuffer.wrap(hdlrBytes));
                // The hdlr content starts with version and flags, pre_defined, handler_type and 12
                // reserved bytes, 24 in all. The name follows, and ISO-8859-1 maps each byte to
                // one char.
                if (hdlrBytes.length > 24) {
                    String handlerName = new String(hdlrBytes, 24, hdlrBytes.length - 24,
                            "ISO-8859-1");
                    isDji = handlerName.contains("DJI");
                }
            }

            // The stbl is only looked for after the handler matches; minf sits beside hdlr inside
            // mdia.
            if (isDji) {
                long[] minf = findChildBox(fc, mdia[0], mdia[1], "minf");
                if (minf != null) {
                    long[] stbl = findChildBox(fc, minf[0], minf[1], "stbl");
                    if (stbl != null) return stbl;
                }
            }
            pos = h.boxEnd;
        }
        return null;
    }

    /**
     * Scans sibling boxes between start and end and returns the content start and end of the first
     * box of the given type, or null. Only direct children are searched, not grandchildren.
     */
    private static long[] findChildBox(FileChannel fc, long start, long end, String type)
            throws IOException {
        long pos = start;
        while (pos < end) {
            BoxHeader h = readBoxHeader(fc, pos);
            if (h == null) break;
            if (type.equals(h.type)) return new long[]{h.contentStart, h.boxEnd};
            pos = h.boxEnd;
        }
        return null;
    }

    /**
     * Reads chunk offsets from co64 (64-bit) or stco (32-bit) inside the stbl range, taking
     * whichever comes first. Returns null if neither is found or the count is unusable.
     */
    private static long[] parseStblOffsets(FileChannel fc, long start, long end) throws IOException {
        long pos = start;
        while (pos < end) {
            BoxHeader h = readBoxHeader(fc, pos);
            if (h == null) break;
            if ("co64".equals(h.type) || "stco".equals(h.type)) {
                // The 4 bytes skipped are the full-box version and flags. After the count is read,
                // the channel sits at the first entry, which the table read depends on.
                fc.position(h.contentStart + 4);
                ByteBuffer countBuf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
                fc.read(countBuf);
                ((Buffer) countBuf).flip();
                int count = countBuf.getInt();
                // The count is bounded, and the table must fit in the box and the file, before any
                // array is allocated from it.
                if (count < 0 || count > 100_000_000) break;
                int entryBytes = "co64".equals(h.type) ? 8 : 4;
                long available = Math.min(h.boxEnd, fc.size()) - (h.contentStart + 8);
                if ((long) count * entryBytes > available) break;
                long[] offsets = new long[count];
                if ("co64".equals(h.type)) {
                    ByteBuffer buf = ByteBuffer.allocate(count * 8).order(ByteOrder.BIG_ENDIAN);
                    fc.read(buf);
                    ((Buffer) buf).flip();
                    for (int i = 0; i < count; i++) offsets[i] = buf.getLong();
                } else {
                    ByteBuffer buf = ByteBuffer.allocate(count * 4).order(ByteOrder.BIG_ENDIAN);
                    fc.read(buf);
                    ((Buffer) buf).flip();
                    // stco entries are unsigned 32-bit, so they are masked to stay positive above
                    // 2 GiB.
                    for (int i = 0; i < count; i++) offsets[i] = buf.getInt() & 0xFFFFFFFFL;
                }
                return offsets;
            }
            pos = h.boxEnd;
        }
        return null;
    }

    /**
     * Reads per-sample sizes from stsz: version and flags, a default size, a count, then a table
     * only when the default size is 0.
     */
    private static int[] parseStblSizes(FileChannel fc, long start, long end) throws IOException {
        long pos = start;
        while (pos < end) {
            BoxHeader h = readBoxHeader(fc, pos);
            if (h == null) break;
            if ("stsz".equals(h.type)) {
                fc.position(h.contentStart + 4);
                ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
                fc.read(buf);
                ((Buffer) buf).flip();
                int sampleSize = buf.getInt();
                int count = buf.getInt();
                if (count < 0 || count > 100_000_000) break;
                // The fit check only applies when a table follows. A fixed size needs no table
                // bytes.
                if (sampleSize == 0) {
                    long available = Math.min(h.boxEnd, fc.size()) - (h.contentStart + 12);
                    if ((long) count * 4 > available) break;
                }
                int[] sizes = new int[count];
                if (sampleSize == 0) {
                    ByteBuffer szBuf = ByteBuffer.allocate(count * 4).order(ByteOrder.BIG_ENDIAN);
                    fc.read(szBuf);
                    ((Buffer) szBuf).flip();
                    for (int i = 0; i < count; i++) sizes[i] = szBuf.getInt();
                } else {
                    // A non-zero default size means every sample has that size, so it is copied
                    // into all count entries.
                    Arrays.fill(sizes, sampleSize);
                }
                return sizes;
            }
            pos = h.boxEnd;
        }
        return null;
    }

    /**
     * Reads a box header at pos and returns null when fewer than 8 bytes remain or the size field
     * is invalid. boxEnd is an absolute offset, which callers use as the next sibling's position.
     */
    private static BoxHeader readBoxHeader(FileChannel fc, long pos) throws IOException {
        fc.position(pos);
        ByteBuffer buf = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
        int n = fc.read(buf);
        if (n < 8) return null;
        ((Buffer) buf).flip();

        // The 32-bit size is masked to unsigned so that sizes above 2 GiB do not turn negative.
        long size = buf.getInt() & 0xFFFFFFFFL;
        byte[] typeBytes = new byte[4];
        buf.get(typeBytes);
        String type = new String(typeBytes, "ISO-8859-1");

        // Size 1 means a 64-bit size follows the type, so content starts 16 bytes in.
        if (size == 1) {
            if (n < 16) return null;
            long largeSize = buf.getLong();
            if (largeSize < 16) return null;
            return new BoxHeader(largeSize, type, pos + 16, pos + largeSize);
        }
        // Size 0 means the box runs to the end of the file.
        if (size == 0) return new BoxHeader(0, type, pos + 8, fc.size());
        // Sizes 2 to 7 cannot hold even a header and are rejected. Example: size 0x18 at pos 100
        // gives content at 108 and end at 124.
        if (size < 8) return null;
        return new BoxHeader(size, type, pos + 8, pos + size);
    }

    // ── Minimal protobuf parser (wire types 0,1,2,5) ─────────────────────────

    public static class PbField {
        /**
         * Only the member matching wireType is set: varint for 0, fixed64 for 1, bytes for 2,
         * fixed32 for 5. The others stay 0 or null.
         */
        final int wireType;
        final long varint;
        final long fixed64;
        final int fixed32;
        final byte[] bytes;

        public PbField(int wireType, long varint, long fixed64, int fixed32, byte[] bytes) {
            this.wireType = wireType;
            this.varint = varint;
            this.fixed64 = fixed64;
            this.fixed32 = fixed32;
            this.bytes = bytes;
        }
    }

    /**
     * Parses data[start, end) into field number to occurrences in file order. On truncated or
     * unsupported input it stops and returns whatever fields were already complete.
     */
    private static Map<Integer, List<PbField>> parseMsg(byte[] data, int start, int end) {
        HashMap<Integer, List<PbField>> msg = new HashMap<>();
        int i = start;
        while (i < end) {
            try {
                long[] tagOut = new long[2];
                if (!decodeVarint(data, i, end, tagOut)) break;
                long tag = tagOut[0];
                i = (int) tagOut[1];
                // The tag packs field << 3 | wire type. Example: tag 0x1A is field 3, wire type 2.
                int field = (int) (tag >> 3);
                int wt = (int) (tag & 7);

                PbField f;
                switch (wt) {
                    case 0: {
                        long[] vOut = new long[2];
                        if (!decodeVarint(data, i, end, vOut)) return msg;
                        i = (int) vOut[1];
                        f = new PbField(0, vOut[0], 0, 0, null);
                        break;
                    }
                    case 1: {
                        if (i + 8 > end) return msg;
                        // Protobuf fixed64 is little-endian, so byte i is the lowest 8 bits.
                        long fixed64 = ((long) (data[i] & 0xFF)) | ((long) (data[i + 1] & 0xFF) << 8)
                                | ((long) (data[i + 2] & 0xFF) << 16) | ((long) (data[i + 3] & 0xFF) << 24)
                                | ((long) (data[i + 4] & 0xFF) << 32) | ((long) (data[i + 5] & 0xFF) << 40)
                                | ((long) (data[i + 6] & 0xFF) << 48) | ((long) (data[i + 7] & 0xFF) << 56);
                        i += 8;
                        f = new PbField(1, 0, fixed64, 0, null);
                        break;
                    }
                    case 2: {
                        long[] lenOut = new long[2];
                        if (!decodeVarint(data, i, end, lenOut)) return msg;
                        int len = (int) lenOut[0];
                        i = (int) lenOut[1];
                        // The length must fit inside the message. Embedded messages are copied
                        // out, so nested parsing works on its own array.
                        if (i + len > end || len < 0) return msg;
                        byte[] val = new byte[len];
                        System.arraycopy(data, i, val, 0, len);
                        i += len;
                        f = new PbField(2, 0, 0, 0, val);
                        break;
                    }
                    case 5: {
                        if (i + 4 > end) return msg;
                        int fixed32 = (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8)
                                | ((data[i + 2] & 0xFF) << 16) | ((data[i + 3] & 0xFF) << 24);
                        i += 4;
                        f = new PbField(5, 0, 0, fixed32, null);
                        break;
                    }
                    default:
                        // Groups (wire types 3 and 4) and types 6 and 7 have no known length here,
                        // so parsing stops.
                        return msg;
                }
                // Repeated fields append, so index 0 of each list is the first occurrence.
                msg.computeIfAbsent(field, integer -> new ArrayList<>()).add(f);
            } catch (Throwable ignored) {
                // Malformed payload: keep the fields parsed so far
                break;
            }
        }
        return msg;
    }

    /**
     * Decode a protobuf varint with a simple loop.
     *
     * @param result output array: [0] decoded value, [1] new index
     * @return true on success
     */
    private static boolean decodeVarint(byte[] buf, int idx, int end, long[] result) {
        // Each byte adds its low 7 bits at the next 7-bit position until a byte without the high
        // bit ends the value. Example: bytes 0x96 0x01 decode to 22 + 128 = 150, and the index
        // moves on by 2.
        long value = 0;
        int shift = 0;
        int i = idx;
        while (i < end) {
            int b = buf[i] & 0xFF;
            value |= (long) (b & 0x7F) << shift;
            i++;
            if ((b & 0x80) == 0) {
                result[0] = value;
                result[1] = i;
                return true;
            }
            shift += 7;
            // This allows at most 10 bytes; running out of input before a final byte also returns
            // false.
            if (shift > 63) return false;
        }
        return false;
    }

    /**
     * Re-parses the first occurrence of field as a message on every call. It returns null when the
     * field is missing or is not length-delimited.
     */
    private static Map<Integer, List<PbField>> getNestedMsg(
            Map<Integer, List<PbField>> msg, int field) {
        List<PbField> arr = msg.get(field);
        if (arr == null || arr.isEmpty()) return null;
        PbField f = arr.get(0);
        if (f.wireType != 2 || f.bytes == null) return null;
        return parseMsg(f.bytes, 0, f.bytes.length);
    }

    /**
     * Returns the first occurrence of field as a varint, or defaultVal when it is missing or has
     * another wire type.
     */
    private static long getVarint(Map<Integer, List<PbField>> msg, int field, long defaultVal) {
        List<PbField> arr = msg.get(field);
        if (arr == null || arr.isEmpty()) return defaultVal;
        PbField f = arr.get(0);
        return f.wireType == 0 ? f.varint : defaultVal;
    }

    private static Double getDoubleLE(Map<Integer, List<PbField>> msg, int field) {
        List<PbField> arr = msg.get(field);
        if (arr == null || arr.isEmpty()) return null;
        PbField f = arr.get(0);
        if (f.wireType != 1) return null;
        // The 64 bits are read as an IEEE 754 double, so the field must have been written as a
        // double, not a float.
        return Double.longBitsToDouble(f.fixed64);
    }

    /**
     * contentStart is the absolute offset just after the header. boxEnd is the absolute offset of
     * the next sibling, or the file size for a size-0 box.
     */
    public static class BoxHeader {
        long size;
        String type;
        long contentStart;
        long boxEnd;

        public BoxHeader(long size, String type, long contentStart, long boxEnd) {
            this.size = size;
            this.type = type;
            this.contentStart = contentStart;
            this.boxEnd = boxEnd;
        }
    }

    /** New field list for a protobuf field number, as parseMsg makes one with computeIfAbsent. */
    static List createList(Integer field) {
        return new ArrayList();
    }
}
