package cn.drasano.videooverlay.match;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Aligns a video without GPS to a session track.
 *
 * <p>The user marks, in the video, the moments the car passes one point of the track.
 * Those mark times are matched against the times the session track passes that point,
 * which gives {@code session_t = video_t + offset}.
 */
public class NoGpsAligner {

    private static final String TAG = "NoGpsAligner";

    /** Status returned by {@link #align}. */
    public enum Status {
        /** Offset found. */
        OK,
        /** A single mark, but the track passes the point several times. */
        NEED_MORE,
        AMBIGUOUS,
        /** The mark intervals fit no sequence of passes. */
        NO_MATCH,
        /** The track never passes the marked point. */
        NO_PASS,
        /** Marks or track missing. */
        BAD_INPUT
    }

    /** Largest interval RMSE (s) still accepted as a match. */
    private static final double INTERVAL_RMSE_MAX_S = 4.0;

    private static final double CONF_HIGH_RESID_S = 0.1;
    private static final double AMBIG_OFF_GAP_S = 1.0;
    /** A runner-up RMSE within this factor of the best one marks the match ambiguous. */
    private static final double AMBIG_RMSE_RATIO = 1.5;

    /** RMSE gain (s) required before one mark is ignored. */
    private static final double DROP_MIN_IMPROVE_S = 0.8;

    /** Distance minima closer than this in time (s) belong to the same pass. */
    private static final double MIN_SEP_S = 15.0;
    /** Passes farther than this beyond the closest pass are discarded. */
    private static final double PASS_DIST_MARGIN_M = 12.0;

    /**
     * nPass is 0 for BAD_INPUT and NO_PASS; otherwise it is the number of passes found.
     */
    public static class AlignResult {
        /** Session time minus video time at the marks; 0 when not OK. */
        public final double offsetS;
        /** Interval RMSE in seconds. */
        public final double residS;
        /** "high" / "medium"; null when not OK. */
        public final String confidence;
        /** Human-readable explanation. */
        public final String detail;
        public final Status status;
        /** Number of passes found on the track. */
        public final int nPass;

        public AlignResult(Status s, double off, double resid, String conf, int n, String detail) {
            this.status = s;
            this.offsetS = off;
            this.residS = resid;
            this.confidence = conf;
            this.nPass = n;
            this.detail = detail;
        }
        public boolean ok() { return status == Status.OK; }
    }

    /**
     * @param markX    east coordinate (m) of the marked point
     * @param markY    north coordinate (m) of the marked point
     * @param markTs   video times at which the point was marked
     * @param vX       session track east coordinates (m)
     * @param vY       session track north coordinates (m)
     * @param vTime    session track times
     * @param vLap     lap number per track sample, or null
     */
    public static AlignResult align(
            double markX, double markY, double[] markTs,
            float[] vX, float[] vY, double[] vTime, int[] vLap) {

        // At least one video mark is required.
        if (markTs == null || markTs.length < 1)
            return new AlignResult(Status.BAD_INPUT, 0, 0, null, 0, "无视频标记");
        // The track needs at least three samples, with matching coordinate and time lengths.
        if (vX == null || vX.length < 3 || vTime == null || vX.length != vTime.length)
            return new AlignResult(Status.BAD_INPUT, 0, 0, null, 0, "session 轨迹缺失");

        double[] passes;
        // Lap numbers are used only when there is one per track sample. Otherwise passes come from
        // distance minima.
        if (vLap != null && vLap.length == vX.length)
            passes = passesByLap(markX, markY, vX, vY, vTime, vLap);
        else
            passes = passesNear(markX, markY, vX, vY, vTime);

        if (passes.length < 1)
            return new AlignResult(Status.NO_PASS, 0, 0, null, 0, "轨迹未经过该点, 换个点试试");

        // Sorting a copy leaves the caller's array in its order and makes mark intervals positive,
        // in pass order.
        double[] s = markTs.clone();
        Arrays.sort(s);

        if (s.length == 1) {
            // One mark and one pass fix the offset directly. With no interval to check, the
            // residual is 0 and confidence is only medium.
            if (passes.length == 1) {
                double off = passes[0] - s[0];
                return new AlignResult(Status.OK, off, 0, "medium", 1, "单圈过点");
            }
            return new AlignResult(Status.NEED_MORE, 0, 0, null, passes.length,
                    passes.length + " 圈都过该点, 再标第 2 次定哪圈");
        }

        StringBuilder sb = new StringBuilder("过点" + passes.length + "[");
        for (double p : passes) sb.append(String.format(Locale.US, "%.0f ", p));
        sb.append("] 标[");
        for (double v : s) sb.append(String.format(Locale.US, "%.0f ", v));
        sb.append("]");
        String note = sb.toString();
        Log.i(TAG, note);

        // Match all marks against every contiguous run of passes
        Seq bestSeq = matchContiguous(s, passes);
        // -1 means no mark was ignored; otherwise the value indexes the sorted marks.
        int dropped = -1;

        // With 4 or more marks, also try ignoring each single mark in turn
        if (s.length >= 4) {
            Seq bestDrop = null;
            for (int drop = 0; drop < s.length; drop++) {
                double[] sub = new double[s.length - 1];
                int si = 0;
                for (int j = 0; j < s.length; j++) if (j != drop) sub[si++] = s[j];
                Seq cand = matchContiguous(sub, passes);
                if (cand != null && (bestDrop == null || cand.rmse < bestDrop.rmse)) {
                    bestDrop = cand;
                    dropped = drop;
                }
            }
            // Ignore a mark only if that clearly improves the fit
            if (bestDrop != null && (bestSeq == null || bestDrop.rmse < bestSeq.rmse - DROP_MIN_IMPROVE_S)) {
                bestSeq = bestDrop;
            } else {
                dropped = -1;
            }
        }

        if (bestSeq == null) {
            return new AlignResult(Status.NO_MATCH, 0, 0, null, passes.length,
                    "无法匹配过点序列");
        }
        Log.i(TAG, String.format(Locale.US, "best rmse=%.2f offset=%.2f dropped=%d ambig=%b",
                bestSeq.rmse, bestSeq.offset, dropped, bestSeq.ambiguous));

        if (bestSeq.rmse > INTERVAL_RMSE_MAX_S) {
            return new AlignResult(Status.NO_MATCH, 0, 0, null, passes.length,
                    String.format(Locale.US,
                            "间隔对不上圈时 (RMSE %.1fs, best off=%.0f dropped=%d)\n%s",
                            bestSeq.rmse, bestSeq.offset, dropped, note));
        }

        // High confidence needs an RMSE under 1 s and a clear lead over the runner-up run.
        String confidence = (bestSeq.rmse < 1.0 && !bestSeq.ambiguous)
                ? "high" : "medium";
        String extra = "";
        // The index is shown 1-based and counts marks in time order, not input order.
        if (dropped >= 0) extra += " (忽略了第 " + (dropped + 1) + " 个点)";
        if (bestSeq.ambiguous) extra += " · 圈时接近, 请在预览里确认没差整圈";
        String detail = String.format(Locale.US, "匹配 offset=%.2fs, RMSE=%.1fs%s\n%s",
                bestSeq.offset, bestSeq.rmse, extra, note);
        Log.i(TAG, "OK · " + detail + " · nPass=" + passes.length);
        return new AlignResult(Status.OK, bestSeq.offset, bestSeq.rmse, confidence,
                passes.length, detail);
    }

    // Per lap, the sample closest to the marked point is that lap's pass.
    private static double[] passesByLap(double x0, double y0,
                                        float[] xs, float[] ys, double[] times, int[] laps) {
        int n = xs.length;
        // lap number -> {time, squared distance} of the closest sample
        TreeMap<Integer, double[]> byLap = new TreeMap<>();
        for (int i = 0; i < n; i++) {
            int li = laps[i];
            // Samples with a lap number of 0 or below take no part.
            if (li <= 0) continue;
            if (Float.isNaN(xs[i]) || Float.isNaN(ys[i])) continue;
            double dx = xs[i] - x0, dy = ys[i] - y0;
            // Squared distance is enough here, since it is only compared.
            double d2 = dx * dx + dy * dy;
            double[] cur = byLap.get(li);
            // On equal distance the earlier sample is kept.
            if (cur == null || d2 < cur[1]) byLap.put(li, new double[]{times[i], d2});
        }
        if (byLap.isEmpty()) {
            // no usable lap numbers: fall back to distance minima
            return passesNear(x0, y0, xs, ys, times);
        }
        // The TreeMap yields passes ordered by lap number.
        double[] out = new double[byLap.size()];
        int ci = 0;
        for (double[] v : byLap.values()) out[ci++] = v[0];
        return out;
    }

    // Passes are local minima of the distance to the marked point.
    private static double[] passesNear(double x0, double y0,
                                       float[] xs, float[] ys, double[] times) {
        int n = xs.length;
        // This is the mean sample spacing; 101 samples over 10 s give 0.1. Non-increasing times
        // fall back to 0.1.
        double step = (times[n - 1] - times[0]) / Math.max(1, n - 1);
        if (step <= 0) step = 0.1;

        // {time, distance} of each local minimum
        ArrayList<double[]> mins = new ArrayList<>();

        // first sample counts if the distance rises after it
        double dPrev = dist(xs[0], ys[0], x0, y0);
        double dCur  = n > 1 ? dist(xs[1], ys[1], x0, y0) : dPrev;
        // A NaN first sample has distance Double.MAX_VALUE and never counts as a pass.
        if (dPrev <= dCur && dPrev < Double.MAX_VALUE) mins.add(new double[]{times[0], dPrev});

        for (int i = 1; i < n - 1; i++) {
            double dNext = dist(xs[i + 1], ys[i + 1], x0, y0);
            // The test is strict on the falling side and non-strict on the rising side, so a flat
            // bottom yields one minimum, not two.
            if (dCur < dPrev && dCur <= dNext) {
                // refine the minimum's time with a parabola through the three distances
                double denom = dPrev - 2 * dCur + dNext;
                // The parabola vertex stays within half a step of the sample. dPrev 3, dCur 1,
                // dNext 2 give denom 3 and corr 0.17, shifting toward the closer neighbour.
                double corr = (denom != 0) ? 0.5 * (dPrev - dNext) / denom : 0;
                mins.add(new double[]{times[i] + corr * step, dCur});
            }
            dPrev = dCur;
            dCur = dNext;
        }

        // last sample counts if the distance falls towards it
        double dEnd = dist(xs[n - 1], ys[n - 1], x0, y0);
        double dEndPrev = n > 1 ? dist(xs[n - 2], ys[n - 2], x0, y0) : dEnd;
        if (dEnd < dEndPrev && dEnd < Double.MAX_VALUE) mins.add(new double[]{times[n - 1], dEnd});

        if (mins.isEmpty()) return new double[0];

        // minima closer than MIN_SEP_S in time form one group
        ArrayList<ArrayList<double[]>> groups = new ArrayList<>();
        ArrayList<double[]> cur = new ArrayList<>();
        cur.add(mins.get(0));
        for (int i = 1; i < mins.size(); i++) {
            double[] c = mins.get(i);
            // Each minimum is compared with the last one in its group, so a chain of close minima
            // merges even when it spans more than MIN_SEP_S.
            if (c[0] - cur.get(cur.size() - 1)[0] < MIN_SEP_S) cur.add(c);
            else { groups.add(cur); cur = new ArrayList<>(); cur.add(c); }
        }
        groups.add(cur);

        ArrayList<double[]> keepers = new ArrayList<>();
        for (ArrayList<double[]> g : groups) {
            // Each group contributes the time of its closest minimum.
            keepers.add(deepest(g));
        }
        // keep only passes nearly as close as the closest one
        double gminD = Double.MAX_VALUE;
        for (double[] k : keepers) gminD = Math.min(gminD, k[1]);
        ArrayList<Double> pass = new ArrayList<>();
        for (double[] k : keepers) if (k[1] < gminD + PASS_DIST_MARGIN_M) pass.add(k[0]);

        double[] out = new double[pass.size()];
        for (int i = 0; i < out.length; i++) out[i] = pass.get(i);
        return out;
    }

    private static double[] deepest(List<double[]> centers) {
        // On equal distance the first, earliest minimum is kept.
        double[] best = centers.get(0);
        for (double[] c : centers) if (c[1] < best[1]) best = c;
        return best;
    }

    // Slides the marks over every contiguous run of passes and scores the interval RMSE.
    // The offset is the median of the per-mark offsets; null if nothing fits.
    private static Seq matchContiguous(double[] s, double[] passes) {
        int d = s.length;
        // Needs at least two marks and at least as many passes as marks.
        if (d < 2 || passes.length < d) return null;
        double[] sd = new double[d - 1];
        for (int i = 0; i < d - 1; i++) sd[i] = s[i + 1] - s[i];
        // This is the last start index, since d marks need d consecutive passes.
        int P = passes.length - d;
        double bestRmse = Double.MAX_VALUE;
        double secondRmse = Double.MAX_VALUE;
        double bestOffset = 0;
        int bestStart = -1;
        for (int st = 0; st <= P; st++) {
            double sq = 0;
            for (int j = 0; j < d - 1; j++) {
                double pd = passes[st + j + 1] - passes[st + j];
                double diff = pd - sd[j];
                sq += diff * diff;
            }
            // Marks 10, 100, 190 against passes 50, 140, 232, 320: start 0 gives interval errors 0
            // and 2, RMSE 1.41, and offsets 40, 40, 42 with median 40. Start 1 gives errors 2 and
            // -2, RMSE 2.
            double res = Math.sqrt(sq / (d - 1));
            // The comparison is strict, so the earliest start wins ties. The displaced best
            // becomes the runner-up.
            if (res < bestRmse) {
                // median offset is robust against a single outlier
                double[] off = new double[d];
                for (int j = 0; j < d; j++) off[j] = passes[st + j] - s[j];
                Arrays.sort(off);
                // For an even count this takes the upper of the two middle values.
                bestOffset = off[d / 2];
                secondRmse = bestRmse;
                bestStart = st;
                bestRmse = res;
            } else if (res < secondRmse) {
                secondRmse = res;
            }
        }
        if (bestStart < 0) return null;
        // ambiguous when the runner-up fits nearly as well as the best
        boolean ambig = secondRmse < Math.max(AMBIG_RMSE_RATIO * bestRmse, bestRmse + 0.5)
                && secondRmse < INTERVAL_RMSE_MAX_S;
        return new Seq(bestRmse, bestOffset, ambig);
    }

    private static double dist(double x1, double y1, double x2, double y2) {
        // NaN positions map to Double.MAX_VALUE, so they never form a minimum.
        if (Double.isNaN(x1) || Double.isNaN(y1)) return Double.MAX_VALUE;
        double dx = x1 - x2, dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Best contiguous match of the marks against the passes. */
    public static class Seq {
        final double rmse, offset;
        final boolean ambiguous;
        public Seq(double r, double o, boolean a) { rmse = r; offset = o; ambiguous = a; }
    }
}
