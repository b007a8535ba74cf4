package cn.drasano.videooverlay;

/**
 * Holder for a labeled time range; start, end and step are all in milliseconds.
 */
public final class SampleRange {
    public String label;
    public long startMs, endMs, stepMs;
}
