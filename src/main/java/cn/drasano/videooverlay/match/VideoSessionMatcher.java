/*
 * Decides whether a video's GPS track belongs to a session's track and, if it does, estimates the
 * time offset to add to video time to get session time. match projects video points into the same
 * metre plane as the session's sessXs/sessYs, filters on spatial and temporal agreement, then
 * passes its median offset to refineOffset. refineOffset rescores nearby offsets using
 * nearestSessionIdx, which relies on sessTimes being sorted ascending. sessXs, sessYs and
 * sessTimes are parallel arrays read with the same index.
 */
package cn.drasano.videooverlay.match;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * <pre>
 * 把视频 GPS 和 session 轨迹配起来:
 *   1. 逐点匹配: 视频每个 GPS 点投影到 session 米平面, 收集半径内所有 session 点的时间
 *      作为候选 (重叠段有多个). 最近点在半径内的视频点算重合.
 *   2. offset 网格扫描: 在候选差值范围内按 1s 步长选命中视频点最多的 offset.
 *   3. 在该 offset 附近收集 inlier, 取 offset 中位数, 再在 ±3s 内精修.
 * </pre>
 */
public class VideoSessionMatcher {

    private static final String TAG = "VSMatcher";
    /**
     * Radius in metres; stage 1 compares squared distances against its square, 2500.
     */
    private static final double HIT_THRESHOLD_M = 50.0;
    /**
     * Required fraction of all video points whose nearest session point lies within the radius.
     */
    private static final double MATCH_INLIER_RATE = 0.60;
    /**
     * Required fraction of all video points, not just spatial hits, that agree with the chosen
     * offset.
     */
    private static final double MATCH_CONSENSUS_RATE = 0.70;
    /**
     * Strict bound: a candidate exactly 3 s from the target counts in neither stage 2 nor stage 3.
     */
    private static final double OFFSET_TOL_S = 3.0;
    private static final double OFFSET_GRID_S = 1.0;
    /**
     * Metres per degree of latitude; longitude is further scaled by cos(centerLat). For example,
     * at 60° latitude, 0.001° of longitude maps to about 55.66 m.
     */
    private static final double DEG_TO_M = 111320.0;

    /**
     * @param videoPoints 视频 GPS 点
     * @param sessionFilename session 文件名 (用于返回结果标签)
     * @param sessXs 候选点 X 坐标 (米)
     * @param sessYs 候选点 Y 坐标
     * @param sessTimes 候选点时间
     * @param centerLat 投影中心 lat
     * @param centerLon 投影中心 lon
     */
    public static MatchResult match(List<GpsSample> videoPoints,
                                    String sessionFilename,
                                    float[] sessXs, float[] sessYs, double[] sessTimes,
                                    double centerLat, double centerLon) {
        if (videoPoints == null || videoPoints.isEmpty()) {
            return MatchResult.needsCalibration("视频未提取到 GPS 数据");
        }
        // sessYs and sessTimes are indexed by the same j as sessXs, so they must be at least as
        // long as sessXs.
        if (sessXs == null || sessXs.length == 0 || sessTimes == null) {
            return MatchResult.mismatched(0, sessionFilename, "session GPS 数据缺失");
        }
        if (Double.isNaN(centerLat) || Double.isNaN(centerLon)) {
            return MatchResult.mismatched(videoPoints.size(), sessionFilename, "session 投影中心缺失");
        }

        // --- Stage 1: 每个视频点转米平面, 半径搜最近点 ---
        double cosLat = Math.cos(Math.toRadians(centerLat));
        int n = videoPoints.size();
        double[] vt = new double[n];
        @SuppressWarnings("unchecked")
        List<Double>[] candidateTimes = new List[n]; // 每个视频点的候选 session 时间
        int hits = 0;
        for (int i = 0; i < n; i++) {
            GpsSample p = videoPoints.get(i);
            double px = (p.lon - centerLon) * DEG_TO_M * cosLat;
            double py = (p.lat - centerLat) * DEG_TO_M;
            vt[i] = p.timeS;
            List<Double> cands = new ArrayList<>();
            double bestD2 = Double.MAX_VALUE;
            for (int j = 0; j < sessXs.length; j++) {
                // Points with NaN coordinates yield neither a candidate nor a nearest distance.
                if (Float.isNaN(sessXs[j]) || Float.isNaN(sessYs[j])) continue;
                double dx = sessXs[j] - px, dy = sessYs[j] - py;
                double d2 = dx * dx + dy * dy;
                if (d2 < bestD2) bestD2 = d2;
                // Every session point inside the radius is kept, not only the nearest, so a place
                // passed on several laps gives several candidate times.
                if (d2 < HIT_THRESHOLD_M * HIT_THRESHOLD_M) {
                    cands.add(sessTimes[j]);
                }
            }
            candidateTimes[i] = cands;
            if (Math.sqrt(bestD2) < HIT_THRESHOLD_M) hits++;
        }
        double hitRate = (double) hits / n;
        Log.i(TAG, "match: " + hits + "/" + n + " spatial hits ("
                + String.format("%.0f", hitRate * 100) + "%)");
        // For example, 5 hits out of 10 points gives 50%, which is below 60%, so the session is
        // rejected.
        if (hitRate < MATCH_INLIER_RATE) {
            return MatchResult.mismatched(n, sessionFilename,
                    "GPS 重合率仅 " + String.format("%.0f", hitRate * 100) + "%, 视频可能不是这场比赛");
        }

        // --- Stage 2: offset 网格扫描, 选击中时间点最多的 offset ---
        double offsetMin = Double.MAX_VALUE, offsetMax = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            for (double t : candidateTimes[i]) {
                double off = t - vt[i];
                if (off < offsetMin) offsetMin = off;
                if (off > offsetMax) offsetMax = off;
            }
        }
        // The bounds stay inverted only when no video point collected any candidate.
        if (offsetMin > offsetMax) {
            return MatchResult.mismatched(n, sessionFilename, "GPS 重合但无候选对齐点");
        }
        double bestOffset = 0;
        int bestOverlapCount = -1;
        // The scan covers whole seconds from floor(min) to ceil(max). For example, candidate
        // offsets of 12.4 to 15.7 s try 12, 13, 14, 15 and 16.
        for (double off = Math.floor(offsetMin); off <= Math.ceil(offsetMax); off += OFFSET_GRID_S) {
            int count = 0;
            for (int i = 0; i < n; i++) {
                double target = vt[i] + off;
                for (double t : candidateTimes[i]) {
                    // The break makes each video point count at most once per offset, so repeated
                    // laps cannot inflate a score.
                    if (Math.abs(t - target) < OFFSET_TOL_S) { count++; break; }
                }
            }
            // Strict > keeps the smallest offset when scores tie.
            if (count > bestOverlapCount) { bestOverlapCount = count; bestOffset = off; }
        }

        // --- Stage 3: 用 bestOffset 精修, 收集 inlier 才算 ---
        List<double[]> inliers = new ArrayList<>(); // [vt, st]
        for (int i = 0; i < n; i++) {
            double target = vt[i] + bestOffset;
            double bestNear = Double.NaN;
            // Starting at the tolerance admits only candidates strictly within 3 s; among those,
            // the closest in time wins.
            double bestDt = OFFSET_TOL_S;
            for (double t : candidateTimes[i]) {
                double dt = Math.abs(t - target);
                if (dt < bestDt) { bestDt = dt; bestNear = t; }
            }
            if (!Double.isNaN(bestNear)) {
                inliers.add(new double[]{ vt[i], bestNear });
            }
        }
        double consensusRate = (double) inliers.size() / n;
        if (consensusRate < MATCH_CONSENSUS_RATE) {
            return MatchResult.mismatched(n, sessionFilename,
                    String.format(Locale.US, "GPS 重合但对不上一致时间轴 (一致 %.0f%%), 可能不是同一场",
                            consensusRate * 100));
        }
        double[] inlierOffsets = new double[inliers.size()];
        double overlapStart = Double.MAX_VALUE, overlapEnd = -Double.MAX_VALUE;
        for (int i = 0; i < inliers.size(); i++) {
            // Offset is session time minus video time, and the overlap span is taken from the
            // matched session times.
            inlierOffsets[i] = inliers.get(i)[1] - inliers.get(i)[0];
            if (inliers.get(i)[1] < overlapStart) overlapStart = inliers.get(i)[1];
            if (inliers.get(i)[1] > overlapEnd) overlapEnd = inliers.get(i)[1];
        }
        Arrays.sort(inlierOffsets);
        // For an even count this takes the upper median without averaging. For example, sorted
        // offsets [10, 11, 12, 13] give index 2, which is 12.
        double medianOffset = inlierOffsets[inlierOffsets.length / 2];

        // --- Stage 4: 终局精修 (±3s, 步长 50ms, 取平均 |视频→session 最近轨迹点| 最小) ---
        double refinedOffset = refineOffset(videoPoints, sessXs, sessYs, sessTimes,
                centerLat, centerLon, medianOffset);

        String summary = String.format(Locale.US,
                "GPS 重合 %.0f%% (%d/%d), 时间一致 %.0f%%, offset=%.2fs (精修前 %.2f)",
                hitRate * 100, hits, n, consensusRate * 100, refinedOffset, medianOffset);
        Log.i(TAG, "MATCHED · " + summary + " · overlap=[" + overlapStart + ".." + overlapEnd + "]");
        return MatchResult.matched(refinedOffset, hitRate, overlapStart, overlapEnd, n, sessionFilename, summary);
    }

    /**
     * 在升序的 session 时间数组中二分查找最接近 target 的索引.
     */
    private static int nearestSessionIdx(double[] sessionTimes, double target) {
        // 二分搜
        int n = sessionTimes.length;
        // Requires a non-empty, ascending array; targets outside the range clamp to the first or
        // last index.
        if (target <= sessionTimes[0]) return 0;
        if (target >= sessionTimes[n - 1]) return n - 1;
        int lo = 0, hi = n - 1;
        // Invariant: sessionTimes[lo] <= target < sessionTimes[hi]. The loop ends when lo and hi
        // are adjacent.
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (sessionTimes[mid] <= target) lo = mid; else hi = mid;
        }
        // On an exact tie, the earlier index lo is returned.
        return (target - sessionTimes[lo]) <= (sessionTimes[hi] - target) ? lo : hi;
    }

    /**
     * 匹配结果终局精修: 在 initialOffset 附近 ±3.0s, 步长 0.05s.
     * 取所有视频点平均"到 session 最近轨迹点"距离最小的 offset.
     */
    public static double refineOffset(List<GpsSample> videoPoints,
                                      float[] sessXs, float[] sessYs, double[] sessionTimes,
                                      double centerLat, double centerLon,
                                      double initialOffset) {
        if (videoPoints == null || videoPoints.isEmpty() || sessionTimes == null
                || sessionTimes.length == 0 || Double.isNaN(centerLat) || Double.isNaN(centerLon)) {
            // This early return gives initialOffset unrounded, unlike the normal path.
            return initialOffset;
        }
        double cosLat = Math.cos(Math.toRadians(centerLat));
        double tFirst = sessionTimes[0], tLast = sessionTimes[sessionTimes.length - 1];
        int n = videoPoints.size();
        double[] vx = new double[n], vy = new double[n], vt = new double[n];
        for (int i = 0; i < n; i++) {
            vx[i] = (videoPoints.get(i).lon - centerLon) * DEG_TO_M * cosLat;
            vy[i] = (videoPoints.get(i).lat - centerLat) * DEG_TO_M;
            vt[i] = videoPoints.get(i).timeS;
        }
        double bestRefine = initialOffset;
        double bestMean = Double.MAX_VALUE;
        final double STEP = 0.05;
        final double RANGE = 3.0;
        // The 1e-9 slack keeps the upper end reachable despite accumulated floating-point error in
        // the 0.05 s steps, giving about 121 offsets.
        for (double off = initialOffset - RANGE; off <= initialOffset + RANGE + 1e-9; off += STEP) {
            double total = 0;
            int counted = 0;
            for (int i = 0; i < n; i++) {
                double target = vt[i] + off;
                // Video points whose shifted time falls outside the session's time span are left
                // out of the mean.
                if (target < tFirst || target > tLast) continue;
                int idx = nearestSessionIdx(sessionTimes, target);
                // Distance is measured to the single time-nearest session point, not the spatially
                // nearest one.
                if (Float.isNaN(sessXs[idx]) || Float.isNaN(sessYs[idx])) continue;
                double dx = sessXs[idx] - vx[i], dy = sessYs[idx] - vy[i];
                total += Math.sqrt(dx * dx + dy * dy);
                counted++;
            }
            // For example, with n = 10 at least 3 points must count. If no offset qualifies, the
            // result stays initialOffset.
            if (counted < n * 0.3) continue; // 至少 30% 有效点才参与评估
            double mean = total / counted;
            // Strict < keeps the earliest offset in the scan when means tie.
            if (mean < bestMean) { bestMean = mean; bestRefine = off; }
        }
        // 保留三位小数
        return Math.round(bestRefine * 1000.0) / 1000.0;
    }
}
