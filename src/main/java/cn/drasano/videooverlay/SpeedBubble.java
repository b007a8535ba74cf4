package cn.drasano.videooverlay;

/** A speed marker on a lap: corner entry (high, a local speed peak) or exit (the low after it). */
public final class SpeedBubble {
    /** Position in metres east / north of the projection centre. */
    public final float x, y;
    /** Distance along the lap in metres. */
    public final float distanceM;
    public final float speedKph;
    /** true = entry (speed peak), false = exit (speed low). */
    public final boolean high;

    public SpeedBubble(float x, float y, float distanceM, float speedKph, boolean high) {
        this.x = x;
        this.y = y;
        this.distanceM = distanceM;
        this.speedKph = speedKph;
        this.high = high;
    }
}
