package cn.drasano.videooverlay;

/** A lap or pit gap offered as an export chip, in video seconds. */
public final class ExportSegment {
    public final String label;
    public final double startS;
    public final double endS;
    public final boolean isPit;
    public final boolean isBest;

    public ExportSegment(String label, double startS, double endS, boolean isPit, boolean isBest) {
        this.label = label;
        this.startS = startS;
        this.endS = endS;
        this.isPit = isPit;
        this.isBest = isBest;
    }
}
