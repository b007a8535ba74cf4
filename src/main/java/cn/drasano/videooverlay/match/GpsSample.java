package cn.drasano.videooverlay.match;

import java.util.Locale;

/**
 * One GPS sample. {@code timeS} of -1 means not yet assigned (parsed without timing context).
 */
public class GpsSample {
    /**
     * All fields are final. Assigning a time means building a new sample, as the parser's timing
     * pass does.
     */
    public final double timeS;
    public final double lat;
    public final double lon;
    public final float speedKmh;

    public GpsSample(double timeS, double lat, double lon, float speedKmh) {
        this.timeS = timeS;
        this.lat = lat;
        this.lon = lon;
        this.speedKmh = speedKmh;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "GpsSample{t=%.2fs, lat=%.6f, lon=%.6f, v=%.1fkm/h}", timeS, lat, lon, speedKmh);
    }
}
