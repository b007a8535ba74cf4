package cn.drasano.videooverlay;

/** One lap of the lap popup: where it starts in the video, its time, and how it is marked. */
public final class PopupContent {
    public final int lapNumber;
    public final double videoTimeS;
    public final double lapTimeS;
    public final boolean isBest;
    public final String phaseTag;

    public PopupContent(int lapNumber, double videoTimeS, double lapTimeS, boolean isBest, String phaseTag) {
        this.lapNumber = lapNumber;
        this.videoTimeS = videoTimeS;
        this.lapTimeS = lapTimeS;
        this.isBest = isBest;
        this.phaseTag = phaseTag;
    }
}
