package cn.drasano.videooverlay.match;

import java.util.Locale;

/**
 * Outcome of matching a video against a session.
 */
public class MatchResult {

    public enum Status {
        /** Session-video offset and overlap window are known. */
        MATCHED,
        /** No plausible overlap between video and session. */
        MISMATCHED,
        /** No GPS data available for matching. */
        NEEDS_CALIBRATION,
    }

    public final Status status;
    /** session_t = video_t + syncOffsetS. 0 when not MATCHED. */
    public final double syncOffsetS;
    /** Fractional overlap, 0..1. */
    public final double overlapPct;
    /** Session-timeline window covered by both video and session. */
    public final double overlapStartSessionT;
    public final double overlapEndSessionT;
    public final int nVideoSamples;
    public final String detail;
    public final String videoSource;

    /**
     * Only the factories below call this, so every non-MATCHED result has zero offset, overlap and
     * window.
     */
    private MatchResult(Status s, double off, double pct, double lo, double hi, int n, String detail, String src) {
        this.status = s;
        this.syncOffsetS = off;
        this.overlapPct = pct;
        this.overlapStartSessionT = lo;
        this.overlapEndSessionT = hi;
        this.nVideoSamples = n;
        this.detail = detail;
        this.videoSource = src;
    }

    /**
     * Here src comes before detail, the reverse of the constructor's order.
     */
    public static MatchResult matched(double off, double pct, double lo, double hi, int n, String src, String detail) {
        return new MatchResult(Status.MATCHED, off, pct, lo, hi, n, detail, src);
    }

    public static MatchResult mismatched(int n, String src, String detail) {
        return new MatchResult(Status.MISMATCHED, 0, 0, 0, 0, n, detail, src);
    }

    public static MatchResult needsCalibration(String detail) {
        // The source is always "no_gps" and the sample count 0.
        return new MatchResult(Status.NEEDS_CALIBRATION, 0, 0, 0, 0, 0, detail, "no_gps");
    }

    /** Overlap length in seconds. */
    public double overlapDurationS() {
        // Clamped so that an inverted or empty window reports 0 rather than a negative length.
        return Math.max(0, overlapEndSessionT - overlapStartSessionT);
    }

    @Override
    public String toString() {
        // overlapPct is a fraction printed as a percent, so 0.42 shows as 42%.
        return String.format(Locale.US,
                "MatchResult{%s, src=%s, offset=%.2fs, overlap=%.0f%%, window=[%.1f..%.1f], n=%d, %s}",
                status, videoSource, syncOffsetS, overlapPct * 100,
                overlapStartSessionT, overlapEndSessionT, nVideoSamples, detail);
    }
}
