/*
 * Loads an overlay JSON file from a URI path into parallel primitive arrays with one slot per
 * event, plus some session-level values, and answers lookups by video time. The static load method
 * does all the parsing up front and passes the arrays to the constructor. findIndex and speedAt
 * then binary-search times. Missing or null event fields become sentinels (-1, NaN or null)
 * instead of errors; only a bad path, a missing file, unreadable JSON or a missing events array
 * throw. Every array has the event count as its length, so an index from findIndex is valid in all
 * of them.
 */
package cn.drasano.videooverlay;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * video_overlay.json 解析后的"按 video_t 查询"数据结构。
 *
 * 加载时把 events 拆成按字段的基本类型数组，
 * 单步查询走 binary search O(log n)。
 */
public final class OverlayTimeline {

    /** video_t 时间轴（升序，单位秒）。 */
    public final double[] times;

    /** 每个样本的速度（km/h）。 */
    public final float[] speeds;

    /** 当前 lap index，-1 = 无。 */
    public final int[] laps;

    /** sector index：0=S1, 1=S2, 2=S3, -1=null。 */
    public final byte[] sectors;

    /** 当前进度（progress），-1=null。 */
    public final float[] progress;

    /** 当前位置坐标（cur_xy），NaN=null。 */
    public final float[] curX, curY;

    /** ghost 位置坐标（ghost_xy），NaN=null。 */
    public final float[] ghostX, ghostY;

    /** 与最佳圈的时间差（秒），NaN=null。 */
    public final float[] deltaToBest;

    /** state code：0=racing, 1=non_racing, 2=between_laps, -1=null */
    public final byte[] states;

    /** 横向 G，NaN=null */
    public final float[] latG;
    /** 纵向 G，NaN=null */
    public final float[] lonG;

    /** 下一个弯道号，-1=null */
    public final int[] nextCorners;

    /** 距下一弯道距离（米），NaN=null */
    public final float[] nextCornerDist;

    /** 最佳圈的 video_t 范围 */
    public final float bestLapStart;
    /**
     * NaN when best_lap_video_t_end is absent, and likewise bestLapStart for its own key.
     */
    public final float bestLapEnd;

    /** sync_offset_s（秒） */
    public final float syncOffset;

    /** video_meta.vbo_first_utc_s_of_day，NaN=缺失 */
    public final double vboFirstUtc;

    /** aggregate_sector_bests.sectors：扇区名 → 最佳时间，null=缺失 */
    public final Map<String, Double> sectorBests;

    /** segment_type: 0=corner, 1=straight, -1=null */
    public byte[] segmentType;
    /** corner_num as a number ("T3"→3), -1=null */
    public int[] cornerNum;
    /** apex_speed_kmh, NaN=null */
    public float[] apexSpeed;

    /**
     * Stores the given arrays and map directly without copying, so later changes by the caller
     * show up here.
     */
    public OverlayTimeline(double[] times, float[] speeds, int[] laps, byte[] sectors,
                            float[] progress, float[] curX, float[] curY,
                            float[] ghostX, float[] ghostY, float[] deltaToBest,
                            byte[] states, float[] latG, float[] lonG,
                            int[] nextCorners, float[] nextCornerDist,
                            float bestLapStart, float bestLapEnd, float syncOffset, double vboFirstUtc,
                            HashMap<String, Double> sectorBests) {
        this.times = times;
        this.speeds = speeds;
        this.laps = laps;
        this.sectors = sectors;
        this.progress = progress;
        this.curX = curX;
        this.curY = curY;
        this.ghostX = ghostX;
        this.ghostY = ghostY;
        this.deltaToBest = deltaToBest;
        this.states = states;
        this.latG = latG;
        this.lonG = lonG;
        this.nextCorners = nextCorners;
        this.nextCornerDist = nextCornerDist;
        this.bestLapStart = bestLapStart;
        this.bestLapEnd = bestLapEnd;
        this.syncOffset = syncOffset;
        this.vboFirstUtc = vboFirstUtc;
        this.sectorBests = sectorBests;
        this.segmentType = new byte[times.length];
        this.cornerNum = new int[times.length];
        this.apexSpeed = new float[times.length];
        java.util.Arrays.fill(segmentType, (byte) -1);
        java.util.Arrays.fill(cornerNum, -1);
        java.util.Arrays.fill(apexSpeed, Float.NaN);
    }

    /** 从 URI 加载 JSON 并构建 timeline。失败抛异常 */
    public static OverlayTimeline load(String uriStr) throws IOException, JSONException {
        // Only the URI's path is used, opened as a plain File; the scheme and the rest of the URI
        // are ignored.
        Uri u = Uri.parse(uriStr);
        String path = u.getPath();
        if (path == null) {
            throw new IllegalArgumentException("URI 无 path: " + uriStr);
        }
        File f = new File(path);
        if (!f.exists()) {
            throw new IllegalArgumentException("文件不存在: " + path);
        }
        String content;
        // 按文件长度预分配 StringBuilder 容量
        try (FileInputStream fis = new FileInputStream(f);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
            // The file's byte length is only an estimate of the char count; the StringBuilder
            // grows if it is short.
            StringBuilder sb = new StringBuilder((int) f.length());
            char[] buf = new char[4096];
            int n;
            while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
            content = sb.toString();
        }

        JSONObject root = new JSONObject(content);
        // optJSONArray gives null when events is absent or not an array, and that is turned into
        // an exception.
        JSONArray events = root.optJSONArray("events");
        if (events == null) {
            throw new IllegalStateException("video_overlay.json 缺少 events 字段");
        }
        int n = events.length();
        double[] times = new double[n];
        float[] speeds = new float[n];
        int[] laps = new int[n];
        byte[] sectors = new byte[n];
        float[] progress = new float[n];
        float[] curX = new float[n], curY = new float[n];
        float[] ghostX = new float[n], ghostY = new float[n];
        float[] deltaToBest = new float[n];
        byte[] states = new byte[n];
        float[] latG = new float[n], lonG = new float[n];
        int[] nextCorners = new int[n];
        float[] nextCornerDist = new float[n];

        for (int i = 0; i < n; i++) {
            JSONObject e = events.getJSONObject(i);
            // A missing t_v defaults to 0 and still takes part in the time order that findIndex
            // searches.
            times[i] = e.optDouble("t_v", 0.0);
            speeds[i] = (float) e.optDouble("speed_kmh", 0.0);
            // lap: 可能 null
            if (e.has("lap") && !e.isNull("lap")) {
                // optInt falls back to -1 if lap is present but cannot be read as a number.
                laps[i] = e.optInt("lap", -1);
            } else {
                laps[i] = -1;
            }
            // sector: null → -1, S1 → 0, S2 → 1, S3 → 2
            String sec = e.optString("sector", null);
            // Only exact S1, S2 and S3 are recognised; any other text, including lower case, maps
            // to -1 like null.
            sectors[i] = (byte) ("null".equals(sec) || sec == null || sec.isEmpty()
                    ? -1 : ("S1".equals(sec) ? 0 : ("S2".equals(sec) ? 1 : ("S3".equals(sec) ? 2 : -1))));
            // An absent or null progress becomes -1.
            progress[i] = (e.has("progress") && !e.isNull("progress"))
                    ? (float) e.optDouble("progress", -1) : -1f;
            JSONArray cxy = e.optJSONArray("cur_xy");
            // Both coordinates need an array of at least two entries; a shorter or missing array
            // sets both to NaN.
            if (cxy != null && cxy.length() >= 2) {
                curX[i] = (float) cxy.optDouble(0, Double.NaN);
                curY[i] = (float) cxy.optDouble(1, Double.NaN);
            } else {
                curX[i] = curY[i] = Float.NaN;
            }
            JSONArray gxy = e.optJSONArray("ghost_xy");
            if (gxy != null && gxy.length() >= 2) {
                ghostX[i] = (float) gxy.optDouble(0, Double.NaN);
                ghostY[i] = (float) gxy.optDouble(1, Double.NaN);
            } else {
                ghostX[i] = ghostY[i] = Float.NaN;
            }
            deltaToBest[i] = (e.has("delta_to_best_s") && !e.isNull("delta_to_best_s"))
                    ? (float) e.optDouble("delta_to_best_s", Double.NaN)
                    : Float.NaN;
            String st = e.optString("state", null);
            // byte state: 0=racing, 1=non_racing, 2=between_laps, -1=null
            states[i] = (byte) (st == null ? -1 : ("racing".equals(st) ? 0 : ("non_racing".equals(st) ? 1 : ("between_laps".equals(st) ? 2 : -1))));
            latG[i] = (e.has("lat_g") && !e.isNull("lat_g"))
                    ? (float) e.optDouble("lat_g", Double.NaN) : Float.NaN;
            lonG[i] = (e.has("lon_g") && !e.isNull("lon_g"))
                    ? (float) e.optDouble("lon_g", Double.NaN) : Float.NaN;
            // next_corner: 字符串 → int（"T10"→10, "T1"→1, null→-1）
            Object ncObj = e.isNull("next_corner") ? null : e.optString("next_corner", null);
            int cornerNum = -1;
            if (ncObj != null) {
                String ncStr = ncObj.toString();
                if (!ncStr.isEmpty() && !"null".equals(ncStr)) {
                    // 剥掉非数字字符拼数（"T10"→10, "S2"→2, 无数字→-1）
                    cornerNum = 0;
                    boolean hasDigit = false;
                    for (int ci = 0; ci < ncStr.length(); ci++) {
                        char cc = ncStr.charAt(ci);
                        if (cc >= '0' && cc <= '9') { cornerNum = cornerNum * 10 + (cc - '0'); hasDigit = true; }
                    }
                    if (!hasDigit) cornerNum = -1;
                }
            }
            nextCorners[i] = cornerNum;
            nextCornerDist[i] = (e.has("next_corner_dist_m") && !e.isNull("next_corner_dist_m"))
                    ? (float) e.optDouble("next_corner_dist_m", Double.NaN) : Float.NaN;
        }

        // These two reads discard their results, so best_lap_index and best_lap_time_s are not
        // kept.
        root.optInt("best_lap_index", -1);
        root.optDouble("best_lap_time_s", Double.NaN);
        float bestStart = (float) root.optDouble("best_lap_video_t_start", Double.NaN);
        float bestEnd = (float) root.optDouble("best_lap_video_t_end", Double.NaN);

        // A missing sync offset defaults to 0, while the best-lap bounds default to NaN.
        float syncOff = (float) root.optDouble("sync_offset_s", 0.0);
        JSONObject vm = root.optJSONObject("video_meta");
        if (vm != null) {
            vm.optDouble("duration_s", 0);
        }
        // Both a missing key and a JSON null give NaN.
        double vboFirstUtc = (vm != null && vm.has("vbo_first_utc_s_of_day") && !vm.isNull("vbo_first_utc_s_of_day"))
                ? vm.optDouble("vbo_first_utc_s_of_day", Double.NaN) : Double.NaN;

        // aggregate_sector_bests.sectors：只保留非 NaN 的扇区最佳时间
        HashMap<String, Double> sectorBests = null;
        JSONObject ssb = root.optJSONObject("aggregate_sector_bests");
        if (ssb != null) {
            JSONObject sectorsJson = ssb.optJSONObject("sectors");
            if (sectorsJson != null) {
                // The map exists only when a sectors object is present, so null means absent,
                // while an empty map means no usable values.
                sectorBests = new HashMap<>();
                Iterator<String> it = sectorsJson.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    double v = sectorsJson.optDouble(k, Double.NaN);
                    // Non-numeric values read as NaN and are dropped.
                    if (!Double.isNaN(v)) sectorBests.put(k, v);
                }
            }
        }

        Log.i("OverlayTimeline", "loaded " + n + " events, t range " + (n > 0 ? times[0] : Double.NaN) + " → "
                + (n > 0 ? times[n - 1] : Double.NaN) + ", best lap range [" + bestStart + "," + bestEnd + "]"
                + ", vbo_first_utc_s=" + vboFirstUtc
                + ", aggregate_sector_bests=" + sectorBests);
        OverlayTimeline timeline = new OverlayTimeline(times, speeds, laps, sectors, progress, curX, curY,
                ghostX, ghostY, deltaToBest, states, latG, lonG,
                nextCorners, nextCornerDist,
                bestStart, bestEnd, syncOff, vboFirstUtc, sectorBests);
        for (int i = 0; i < n; i++) {
            JSONObject e = events.getJSONObject(i);
            String seg = e.isNull("segment_type") ? null : e.optString("segment_type", null);
            timeline.segmentType[i] = (byte) ("corner".equals(seg) ? 0 : ("straight".equals(seg) ? 1 : -1));
            timeline.cornerNum[i] = e.isNull("corner_num") ? -1 : digitsOf(e.optString("corner_num", ""));
            if (e.has("apex_speed_kmh") && !e.isNull("apex_speed_kmh")) {
                timeline.apexSpeed[i] = (float) e.optDouble("apex_speed_kmh", Double.NaN);
            }
        }
        return timeline;
    }

    /** The digits of s as a number ("T10"→10, 3→3), -1 when s has none. */
    private static int digitsOf(String s) {
        int v = 0;
        boolean hasDigit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') { v = v * 10 + (c - '0'); hasDigit = true; }
        }
        return hasDigit ? v : -1;
    }

    /** binary search: 找 t 之前最近的样本索引。返回值 [0..n-1] 或 -1（空 timeline） */
    public final int findIndex(double t) {
        // Returns the last index whose time is at most t, e.g. times 0, 1, 2 and t 1.5 give 1; a t
        // before the start clamps to 0, not -1.
        if (times.length == 0) return -1;
        if (t <= times[0]) return 0;
        if (t >= times[times.length - 1]) return times.length - 1;
        int lo = 0, hi = times.length - 1;
        while (lo + 1 < hi) {
            int mid = (lo + hi) / 2;
            // Keeps times[lo] <= t < times[hi]; with equal times, lo ends on the last sample that
            // is not after t.
            if (times[mid] <= t) lo = mid; else hi = mid;
        }
        return lo;
    }

    /** 线性插值得到 t 时刻的速度；空 timeline 返回 0 */
    public final float speedAt(double t) {
        if (times.length == 0) return 0f;
        if (t <= times[0]) return speeds[0];
        if (t >= times[times.length - 1]) return speeds[times.length - 1];
        int idx = findIndex(t);
        // With t strictly inside the range, idx is below the last index, so next is always idx + 1
        // here.
        int next = Math.min(idx + 1, times.length - 1);
        double tA = times[idx], tB = times[next];
        // Guards against a zero time step, which would divide by zero.
        if (tB == tA) return speeds[idx];
        double alpha = (t - tA) / (tB - tA);
        // e.g. speed 100 at t 10 and 120 at t 12 gives 110 at t 11.
        return (float) (speeds[idx] * (1 - alpha) + speeds[next] * alpha);
    }
}
