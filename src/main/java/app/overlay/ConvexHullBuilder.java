/*
 * Holds the state of one timed run: flags, a start time, two parallel value and timestamp lists,
 * and geometry fields that neither start() nor reset() touches, plus a static three-point
 * orientation test.
 */
package app.overlay;

import java.util.ArrayList;

public final class ConvexHullBuilder {
    public boolean started;
    public long startTime;
    public double lastDistance;
    public int pointCount;
    public boolean finished;

    public final ArrayList hullValues = new ArrayList<>();
    public final ArrayList hullTimestamps = new ArrayList<>();
    public double distance1;
    public double distance2;

    public boolean ready;
    public double originLat;
    public double originLon;
    public double cosOriginLat;
    public double centroidX;
    public double centroidY;
    public double area;
    public double perimeter;
    public double extent;
    // Start line: (minX, maxX) is the heading's unit vector (east, north); (minY, maxY) and
    // (area, perimeter) are the line's two ends, in metres from the origin.
    public double minX;
    public double maxX;
    public double minY;
    public double maxY;

    /**
     * Twice the signed area of triangle a, b, c, positive when c is left of a→b: a=(0,0), b=(1,0),
     * c=(0,1) gives 1·1 − 0·0 = 1.
     */
    public static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
        return (cy - ay) * (bx - ax) - (cx - ax) * (by - ay);
    }

    public final void start(long timestamp) {
        started = true;
        startTime = timestamp;
        lastDistance = 0;
        hullValues.clear();
        hullTimestamps.clear();
        // Both lists open with one (0, 0) entry, while reset leaves them empty; only reset zeroes
        // pointCount and finished.
        hullValues.add(0D);
        hullTimestamps.add(0L);
    }

    public final void reset() {
        started = false;
        startTime = 0L;
        lastDistance = 0D;
        pointCount = 0;
        finished = false;
        hullValues.clear();
        hullTimestamps.clear();
    }
}
