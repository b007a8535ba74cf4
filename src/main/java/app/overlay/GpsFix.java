package app.overlay;

/**
 * One sample of the BLE GPS main characteristic, as TrackUtils.parseGpsFix reads it. timeMs counts
 * from the top of the hour; speed is in km/h; a missing value is NaN (satellites -1).
 */
public final class GpsFix {
    public final long timeMs;
    public final int sequence;
    public final int fixType;
    public final int satellites;
    public final double lat;
    public final double lon;
    public final double altitude;
    public final double speed;
    public final double heading;
    public final double hdop;
    public final double vdop;

    public GpsFix(long timeMs, int sequence, int fixType, int satellites, double lat, double lon,
                  double altitude, double speed, double heading, double hdop, double vdop) {
        this.timeMs = timeMs;
        this.sequence = sequence;
        this.fixType = fixType;
        this.satellites = satellites;
        this.lat = lat;
        this.lon = lon;
        this.altitude = altitude;
        this.speed = speed;
        this.heading = heading;
        this.hdop = hdop;
        this.vdop = vdop;
    }

    /**
     * Fix quality 0 means no fix; a missing latitude or longitude also makes the sample unusable.
     */
    public boolean isValid() {
        return fixType > 0 && !Double.isNaN(lat) && !Double.isNaN(lon);
    }
}
