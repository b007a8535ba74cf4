package cn.drasano.videooverlay;

/**
 * Track data handed to {@link VideoAlignActivity} through its static field
 * {@code VideoAlignActivity.alignData} (AnalysisActivity and VideoReviewActivity write it before
 * the launch; the align screen clears it in onDestroy).
 *
 * <p>The reader casts each slot: videoUri is an android.net.Uri, trackXs/trackYs are float[]
 * metres east/north (OverlayTimeline.curX/curY), times is double[] session seconds
 * (OverlayTimeline.times), laps is int[] lap per sample (OverlayTimeline.laps).
 */
public final class AlignData {
    public Object videoUri;
    public Object trackXs;
    public Object trackYs;
    public Object times;
    public Object laps;
}
