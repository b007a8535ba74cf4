/*
 * Builds per-lap trajectory caches for the video overlay and answers time and distance queries on
 * them. buildAllFromAnalysisTraces reads the analysis module's whole-lap JSON traces. buildAll
 * instead calls fromOverlayAndLap once per LapInfo; that method slices the overlay's GPS events by
 * the lap's time window and runs detectBubbles to find entry/exit speed points. Both paths fill
 * parallel arrays of time, position, speed and cumulative arc length. findIndexAt, distanceAtT and
 * the *AtDistance methods then binary-search and linearly interpolate between neighbouring
 * samples.
 */
package cn.drasano.videooverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 预处理好的单圈轨迹缓存。
 *
 * <p>数据来源：analysis 模块的整圈轨迹（{@link #buildAllFromAnalysisTraces}），
 * 或由 overlay 的 GPS 事件按圈时间窗口生成（{@link #buildAll}）。
 *
 * <p>距离用圈内累计弧长（meter）。
 *
 * <p>速度气泡（{@link SpeedBubble}）是圈内检测出的入弯 / 出弯时刻。
 */
public final class LapTrace {

    /**
     * Log tag for the warnings and info lines written while building laps.
     */
    private static final String TAG = "LapTrace";

    /** 圈号。 */
    public final int lapIdx;
    /** 绝对圈号（与 lapIdx 相同）。 */
    public final int absoluteLapIdx;
    /**
     * In the overlay path these are the lap's startTS/endTS minus origin. In the analysis-trace
     * path they are the first and last sample times.
     */
    public final double tStartV;       // 圈起点时间
    public final double tEndV;         // 圈终点时间
    /**
     * Comes from the matching LapInfo; analysis traces without a matching lap use last sample time
     * minus first sample time instead.
     */
    public final double lapTimeS;      // 圈时长（秒）
    public final boolean isValid;
    /**
     * Copied from LapInfo; analysis traces without a matching lap get "racing".
     */
    public final String phase;

    /** 预算的折线 keyframes。每个 sample 的时间 / 坐标 / 速度 / 累计距离。 */
    public final float[] tsV;          // 时间（s）
    /**
     * All five sample arrays are indexed together and have the same length. The binary searches
     * below need tsV and cumDistM to be non-decreasing; cumDistM always is, because it only adds
     * non-negative segment lengths.
     */
    public final float[] xs;           // x 坐标
    public final float[] ys;
    public final float[] speeds;       // 车速 KPH
    public final float[] cumDistM;     // 每个 sample 到圈起点的累计弧长（meter）

    /** 圈 bbox。 */
    public final float xMin, xMax, yMin, yMax;

    /** 圈速度极值。 */
    public final float maxSpeed, minSpeed;

    /** 圈总长（meter），最后一点的 cumDistM。 */
    public final float arcM;

    /** 速度气泡（入弯/出弯）：坐标 + 当时车速。 */
    public final SpeedBubble[] bubbles;

    /**
     * Arrays are stored as passed, without copying, so builders must not reuse them after
     * construction.
     */
    private LapTrace(int lapIdx, double tStartV, double tEndV, double lapTimeS,
                     boolean isValid, String phase,
                     float[] tsV, float[] xs, float[] ys, float[] speeds, float[] cumDistM,
                     float xMin, float xMax, float yMin, float yMax,
                     float maxSpeed, float minSpeed, float arcM,
                     SpeedBubble[] bubbles) {
        this.lapIdx = lapIdx;
        this.absoluteLapIdx = lapIdx;
        this.tStartV = tStartV;
        this.tEndV = tEndV;
        this.lapTimeS = lapTimeS;
        this.isValid = isValid;
        this.phase = phase;
        this.tsV = tsV;
        this.xs = xs;
        this.ys = ys;
        this.speeds = speeds;
        this.cumDistM = cumDistM;
        this.xMin = xMin; this.xMax = xMax; this.yMin = yMin; this.yMax = yMax;
        this.maxSpeed = maxSpeed;
        this.minSpeed = minSpeed;
        this.arcM = arcM;
        this.bubbles = bubbles;
    }

    /**
     * 对每一圈调用 {@link #fromOverlayAndLap}，跳过少于 2 个 sample 的圈。
     *
     * @param overlay  timeline（读 .ts + GPS + laps）
     * @param analysis 分析结果（圈信息）
     * @param origin   视频起点绝对时间
     */
    public static List<LapTrace> buildAll(OverlayTimeline overlay, AnalysisData analysis,
                                            double origin) {
        List<LapTrace> out = new ArrayList<>();
        // Null analysis or laps yields an empty list instead of an exception.
        if (analysis == null || analysis.laps == null) return out;
        for (AnalysisData.LapInfo li : analysis.laps) {
            LapTrace lt = fromOverlayAndLap(overlay, li, origin);
            // Drops the one-sample placeholder that fromOverlayAndLap returns for laps with fewer
            // than two usable events.
            if (lt.size() >= 2) out.add(lt);
        }
        return out;
    }

    /**
     * 用分析引擎 {@code analysis.traces} 的整圈轨迹构造 LapTrace。
     *
     * <p>单位：
     * <ul>
     *   <li>{@code t_s}：圈内相对秒 → 时间 = t_s + 对应圈的 startTS（无对应圈时为 0）</li>
     *   <li>{@code x_m/y_m}：直接用作坐标</li>
     *   <li>{@code v_kmh}：直接用作速度字段（缺失时为 0）</li>
     * </ul>
     * 累计弧长从 xy 算。解析出错时返回已构造的部分。
     */
    public static List<LapTrace> buildAllFromAnalysisTraces(AnalysisData analysis,
                                                              org.json.JSONArray traces) {
        List<LapTrace> out = new ArrayList<>();
        if (analysis == null || analysis.laps == null || traces == null) return out;

        // 每个 trace.lap 找对应 LapInfo 拿 lapTimeS / isValid / phase / startTS
        java.util.Map<Integer, AnalysisData.LapInfo> liMap = new java.util.HashMap<>();
        // If two LapInfo entries share an index, the later one wins because put overwrites.
        for (AnalysisData.LapInfo li : analysis.laps) liMap.put(li.index, li);

        try {
            for (int i = 0; i < traces.length(); i++) {
                org.json.JSONObject obj = traces.getJSONObject(i);
                // A trace without "lap" is numbered by its position, so the first trace becomes
                // lap 1.
                int lap = obj.optInt("lap", i + 1);
                org.json.JSONArray tsArr = obj.optJSONArray("t_s");
                org.json.JSONArray xArr = obj.optJSONArray("x_m");
                org.json.JSONArray yArr = obj.optJSONArray("y_m");
                org.json.JSONArray vArr = obj.optJSONArray("v_kmh");
                if (tsArr == null || xArr == null || yArr == null) continue;
                // Only the common length is used; with 100 times, 98 x values and 99 y values, n
                // is 98 and the extra entries are ignored.
                int n = Math.min(tsArr.length(), Math.min(xArr.length(), yArr.length()));
                if (n < 2) continue;

                AnalysisData.LapInfo li = liMap.get(lap);
                // Without a matching LapInfo the times stay lap-relative (offset 0).
                double startAbs = (li != null) ? li.startTS : 0.0;

                float[] tsV = new float[n];
                float[] xs = new float[n];
                float[] ys = new float[n];
                float[] speeds = new float[n];
                float[] cumDist = new float[n];
                double arc = 0.0;
                float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
                float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                // maxSpd starts at 0, so a lap whose speeds are all negative or missing still
                // reports a maximum of 0.
                float maxSpd = 0f, minSpd = Float.MAX_VALUE;

                for (int j = 0; j < n; j++) {
                    // 圈内相对秒 + 圈起点
                    tsV[j] = (float) (tsArr.optDouble(j, 0.0) + startAbs);
                    // 坐标（米）
                    xs[j] = (float) xArr.optDouble(j, 0.0);
                    ys[j] = (float) yArr.optDouble(j, 0.0);
                    // 速度
                    speeds[j] = vArr != null && j < vArr.length()
                            ? (float) vArr.optDouble(j, 0.0) : 0f;
                    // 累计弧长（从 xy 算）
                    if (j > 0) {
                        double dx = xs[j] - xs[j-1];
                        double dy = ys[j] - ys[j-1];
                        // Arc length is summed in double and cast per sample, so float rounding
                        // does not build up over a long lap.
                        arc += Math.sqrt(dx*dx + dy*dy);
                    }
                    cumDist[j] = (float) arc;

                    if (xs[j] < minX) minX = xs[j];
                    if (xs[j] > maxX) maxX = xs[j];
                    if (ys[j] < minY) minY = ys[j];
                    if (ys[j] > maxY) maxY = ys[j];
                    if (speeds[j] > maxSpd) maxSpd = speeds[j];
                    if (speeds[j] < minSpd) minSpd = speeds[j];
                }

                double startV = tsV[0];
                double endV = tsV[n - 1];
                double lapTimeS = (li != null) ? li.lapTimeS : endV - startV;
                boolean isValid = (li != null) && li.isValid;
                String phase = (li != null) ? li.phase : "racing";

                out.add(new LapTrace(lap, startV, endV, lapTimeS, isValid, phase,
                        tsV, xs, ys, speeds, cumDist,
                        minX, maxX, minY, maxY, maxSpd, minSpd, (float) arc, new SpeedBubble[0]));
            }
        } catch (Throwable t) {
            // Any exception or error ends parsing; laps already added are still returned.
            android.util.Log.w(TAG, "buildAllFromAnalysisTraces failed", t);
        }
        return out;
    }

    /**
     * 从 overlay 通道 + 圈信息就地构造。{@code origin} = 视频时间的绝对零点（视频起点）。
     * 调用方：{@link #buildAll}。
     */
    public static LapTrace fromOverlayAndLap(OverlayTimeline overlay, AnalysisData.LapInfo li,
                                       double origin) {
        // 视频时间单位
        double tStart = li.startTS - origin;
        // tStart/tEnd subtract only origin, while the sample times below also add syncOffset, so
        // the two can differ by the sync amount.
        double tEnd   = li.endTS   - origin;
        float  sync = overlay.syncOffset;
        float[] curX = overlay.curX;
        float[] curY = overlay.curY;
        double[] times = overlay.times;

        // 圈时间窗口换算到 times 基线（减 syncOffset）
        double windowStart = li.startTS - sync;
        // times plus syncOffset is absolute time, so subtracting sync from the lap's absolute
        // bounds puts the window on the times scale.
        double windowEnd = li.endTS - sync;

        // 线性扫描窗口内（前后各放宽 0.05s）属于本圈或未分圈的事件
        List<Integer> evIdxList = new ArrayList<>(1500);
        // The break at the window end expects times sorted ascending; any later event past the end
        // is never visited.
        for (int i = 0; i < times.length; i++) {
            if (times[i] < windowStart - 0.05) continue;
            if (times[i] > windowEnd   + 0.05) break;
            // Events without a position fix (NaN x or y) are skipped rather than interpolated.
            if (Float.isNaN(curX[i]) || Float.isNaN(curY[i])) continue;
            int lapOf = overlay.laps[i];
            // A negative lap tag marks an event not assigned to any lap; those are kept, while
            // events tagged with another lap inside the widened window are excluded.
            if (lapOf < 0 || lapOf == li.index) {
                evIdxList.add(i);
            }
        }
        int n = evIdxList.size();
        // Returns a length-1 trace so callers always get a non-null object; buildAll filters it by
        // size().
        if (n < 2) {
            android.util.Log.w(TAG, "lap " + li.index + ": only " + n
                    + " events in scan [" + windowStart + "," + windowEnd + "]");
            // 返回单点占位 LapTrace（buildAll 会跳过）
            return new LapTrace(li.index, tStart, tEnd, li.lapTimeS, li.isValid, li.phase,
                    new float[]{0}, new float[]{0}, new float[]{0}, new float[]{0},
                    new float[]{0}, 0, 0, 0, 0, 0, 0, 0, new SpeedBubble[0]);
        }

        float[] rawTsV = new float[n];
        float[] rawXs = new float[n];
        float[] rawYs = new float[n];
        float[] rawSpeeds = new float[n];
        float[] rawCumDist = new float[n];

        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        float maxS = Float.NEGATIVE_INFINITY, minS = Float.POSITIVE_INFINITY;

        for (int k = 0; k < n; k++) {
            int idx = evIdxList.get(k);
            // GPS 事件绝对时间 + sync → 视频时间
            rawTsV[k] = (float) (times[idx] + overlay.syncOffset - origin);
            rawXs[k] = curX[idx];
            rawYs[k] = curY[idx];
            rawSpeeds[k] = overlay.speeds[idx];

            if (k == 0) {
                rawCumDist[k] = 0f;
            } else {
                float dx = rawXs[k] - rawXs[k-1];
                float dy = rawYs[k] - rawYs[k-1];
                // Each step adds the straight-line distance to the previous accepted event, so
                // skipped NaN events shorten the path to a chord.
                rawCumDist[k] = rawCumDist[k-1] + (float) Math.sqrt(dx*dx + dy*dy);
            }

            if (rawXs[k] < minX) minX = rawXs[k];
            if (rawXs[k] > maxX) maxX = rawXs[k];
            if (rawYs[k] < minY) minY = rawYs[k];
            if (rawYs[k] > maxY) maxY = rawYs[k];
            if (rawSpeeds[k] > maxS) maxS = rawSpeeds[k];
            if (rawSpeeds[k] < minS) minS = rawSpeeds[k];
        }
        // Total lap length is the last cumulative distance, since cumDist only grows.
        float arc = rawCumDist[n - 1];

        // 速度气泡：对每个圈独立 detect。
        SpeedBubble[] bubbles = detectBubbles(rawSpeeds, rawXs, rawYs, rawCumDist, arc);

        android.util.Log.i(TAG, String.format("lap %d: %d events, t_v [%.2f, %.2f] (lap_time %.3fs), arc %.1fm, speed [%.1f, %.1f] kph, %d bubbles",
                li.index, n, rawTsV[0], rawTsV[n - 1], li.lapTimeS, arc,
                minS, maxS, bubbles.length));

        return new LapTrace(li.index, tStart, tEnd, li.lapTimeS, li.isValid, li.phase,
                rawTsV, rawXs, rawYs, rawSpeeds, rawCumDist,
                minX, maxX, minY, maxY, maxS, minS, arc, bubbles);
    }

    /**
     * 速度气泡 detect：平滑后速度的局部最大值（入弯） + 之后的局部最小值（出弯）。
     *
     * <p>向后找最低点时，速度从最低点回升超过 10 km/h 即停；
     * 要求入弯 - 出弯 >= 15 km/h。
     *
     * <p>起点 / 终点 5% 弧长内的入弯不算，出弯也不能在终点 5% 内。
     */
    private static SpeedBubble[] detectBubbles(float[] speeds, float[] xs, float[] ys,
                                                float[] cumDist, float arc) {
        int n = speeds.length;
        // With fewer than 17 samples the candidate loop below cannot run anyway, because it needs
        // 8 samples on each side.
        if (n < 10) return new SpeedBubble[0];
        // 1. 3 点平滑
        float[] sm = new float[n];
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - 1);
            int b = Math.min(n - 1, i + 1);
            // At the ends the missing neighbour is replaced by the sample itself, e.g. sm[0] =
            // (2·s0 + s1) / 3.
            sm[i] = (speeds[a] + speeds[i] + speeds[b]) / 3f;
        }
        // 2. 起点 / 终点排除
        final float START_FINISH_FRAC = 0.05f;
        final float cutStart = arc * START_FINISH_FRAC;
        // Example: arc 2000 m gives cutStart 100 m and cutEnd 1900 m; entries outside [100, 1900]
        // are ignored.
        final float cutEnd   = arc - arc * START_FINISH_FRAC;
        // 3. 局部最大值候选（前后各 8 个 sample），用平滑后的速度比较
        final int LOCAL_WIN_HALF = 8;
        ArrayList<SpeedBubble> out = new ArrayList<>();
        int lastEnd = -1;
        for (int i = LOCAL_WIN_HALF; i < n - LOCAL_WIN_HALF; i++) {
            if (cumDist[i] < cutStart || cumDist[i] > cutEnd) continue;
            boolean isMax = true;
            for (int w = i - LOCAL_WIN_HALF; w <= i + LOCAL_WIN_HALF; w++) {
                if (w == i) continue;
                // Only a strictly higher neighbour rejects a candidate, so a flat plateau yields
                // several adjacent maxima; the 16-sample spacing after an exit limits repeats.
                if (sm[w] > sm[i]) { isMax = false; break; }
            }
            if (!isMax) continue;
            // 与上一个出弯的最小间隔（sample 数）
            if (lastEnd >= 0 && i - lastEnd < 16) continue;
            // 4. 向后找最低点，速度从最低点回升超过 10 km/h 即停
            float maxVal = sm[i];
            int minI = -1;
            float minVal = maxVal;
            int scanEnd = Math.min(n - 1, i + 40);  // 最多向后 40 个 sample
            for (int j = i + 1; j <= scanEnd; j++) {
                if (sm[j] < minVal) { minVal = sm[j]; minI = j; }
                // Example: smoothed speeds fall to 80 and then reach 91; the 11 km/h rebound ends
                // the scan with the minimum kept at 80.
                if (minI >= 0 && sm[j] - minVal > 10f) break;
            }
            if (minI < 0) continue;
            // 5. 入弯 - 出弯 < 15 km/h 跳过
            float dip = maxVal - minVal;
            final float MIN_DIP_KPH = 15f;
            if (dip < MIN_DIP_KPH) continue;
            // 6. 出弯不在终点 5% 内
            if (cumDist[minI] > cutEnd) continue;
            // 输出 bubble：max = 入弯，min = 出弯
            out.add(new SpeedBubble(xs[i], ys[i], cumDist[i], speeds[i], /*entry=*/true));
            out.add(new SpeedBubble(xs[minI], ys[minI], cumDist[minI],
                    speeds[minI], /*entry=*/false));
            // Remembers the exit index so the next entry must keep its distance from this exit.
            lastEnd = minI;
        }
        return out.toArray(new SpeedBubble[0]);
    }

    /** 当前 videoT 落在 [tsV[0], tsV[last]] 里的下标（二分）。空时返回 -1。 */
    public int findIndexAt(double videoT) {
        // The builders here never produce empty arrays (at least one sample), so -1 only appears
        // for a trace built otherwise.
        if (tsV.length == 0) return -1;
        if (videoT <= tsV[0]) return 0;
        if (videoT >= tsV[tsV.length - 1]) return tsV.length - 1;
        int lo = 0, hi = tsV.length - 1;
        // Loop invariant: tsV[lo] <= videoT < tsV[hi]; it stops when the two are adjacent.
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (tsV[mid] <= videoT) lo = mid; else hi = mid;
        }
        // Returns the lower sample, e.g. tsV {0, 1, 2} and videoT 1.5 gives 1.
        return lo;
    }

    /** 当前 videoT 的精确累计距离（线性插值）。空无返回 0。 */
    public float distanceAtT(double videoT) {
        if (tsV.length == 0) return 0f;
        int i = findIndexAt(videoT);
        // Clamping makes j equal i at the last sample, which the equal-time check then returns
        // directly.
        int j = Math.min(i + 1, tsV.length - 1);
        float tLo = tsV[i], tHi = tsV[j];
        if (tHi == tLo) return cumDistM[i];
        // Example: tsV {10, 12}, cumDistM {0, 40}, videoT 11 gives alpha 0.5 and a distance of 20
        // m.
        float alpha = (float) ((videoT - tLo) / (tHi - tLo));
        return cumDistM[i] * (1.0f - alpha) + cumDistM[j] * alpha;
    }

    /** 按距离反查位置（线性插值）。结果 x, y 写入 out[0], out[1]。 */
    public void xyAtDistance(float distM, float[] out) {
        // out must hold at least two elements; an empty trace writes (0, 0).
        if (cumDistM.length == 0) { out[0] = 0; out[1] = 0; return; }
        if (distM <= cumDistM[0]) { out[0] = xs[0]; out[1] = ys[0]; return; }
        if (distM >= cumDistM[cumDistM.length - 1]) {
            int last = cumDistM.length - 1; out[0] = xs[last]; out[1] = ys[last]; return;
        }
        int lo = 0, hi = cumDistM.length - 1;
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (cumDistM[mid] <= distM) lo = mid; else hi = mid;
        }
        float dLo = cumDistM[lo], dHi = cumDistM[hi];
        // Repeated positions give zero-length segments; the lower sample is used instead of
        // dividing by zero.
        if (dHi == dLo) { out[0] = xs[lo]; out[1] = ys[lo]; return; }
        // Example: segment 100–140 m and distM 110 gives beta 0.25, a quarter of the way from
        // xs[lo] to xs[hi].
        float beta = (distM - dLo) / (dHi - dLo);
        out[0] = xs[lo] * (1f - beta) + xs[hi] * beta;
        out[1] = ys[lo] * (1f - beta) + ys[hi] * beta;
    }

    /** 按距离反查 videoT（线性插值）。 */
    public float tAtDistance(float distM) {
        if (cumDistM.length == 0) return 0f;
        if (distM <= cumDistM[0]) return tsV[0];
        if (distM >= cumDistM[cumDistM.length - 1]) return tsV[tsV.length - 1];
        int lo = 0, hi = cumDistM.length - 1;
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (cumDistM[mid] <= distM) lo = mid; else hi = mid;
        }
        // lo + 1 equals hi after the search, so this is the segment's upper end; the min only
        // guards the last index.
        float dLo = cumDistM[lo], dHi = cumDistM[Math.min(lo + 1, cumDistM.length - 1)];
        if (dHi == dLo) return tsV[lo];
        float beta = (distM - dLo) / (dHi - dLo);
        return tsV[lo] * (1f - beta) + tsV[Math.min(lo + 1, tsV.length - 1)] * beta;
    }

    /** 按距离反查车速（线性插值）。 */
    public float speedAtDistance(float distM) {
        if (cumDistM.length == 0) return 0f;
        if (distM <= cumDistM[0]) return speeds[0];
        // Distances beyond either end clamp to the first or last sample's speed.
        if (distM >= cumDistM[cumDistM.length - 1]) return speeds[cumDistM.length - 1];
        int lo = 0, hi = cumDistM.length - 1;
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (cumDistM[mid] <= distM) lo = mid; else hi = mid;
        }
        float dLo = cumDistM[lo], dHi = cumDistM[Math.min(lo + 1, cumDistM.length - 1)];
        if (dHi == dLo) return speeds[lo];
        float beta = (distM - dLo) / (dHi - dLo);
        // Speeds interpolate between the two samples bracketing distM, in the same way as
        // tAtDistance.
        return speeds[lo] * (1f - beta) + speeds[Math.min(lo + 1, cumDistM.length - 1)] * beta;
    }

    /**
     * A length of 1 marks the placeholder for laps with too few events.
     */
    public int size() { return tsV.length; }
}
