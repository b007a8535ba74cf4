package cn.drasano.videooverlay;

public final class SessionAssoc {

    public String path;
    public String tag;
    public double distance;
    /**
     * NaN marks these as unset. Test with Double.isNaN, since NaN never equals itself.
     */
    public double offsetSeconds = Double.NaN;
    public double lapSeconds = Double.NaN;
    public long startTime;
    public long endTime;
    public String source;
    public String note;
    public int index;
    /**
     * SortComparator mode 2 orders by this, newest first.
     */
    public long timestamp;
    public String label;

    /** Video-session association fields, shared by the analysis and review screens. */
    public String fingerprint;
    public String videoUri;
    public String fileName;
    public long fileSize;
    public long durationMs;
    /** session_t = video_t + syncOffsetS */
    public double syncOffsetS;
    /** Overlap window on the session timeline; NaN when unknown. */
    public double overlapStartSessionT = Double.NaN;
    public double overlapEndSessionT = Double.NaN;
    public String method;
    public long createdAtMs;

}
