package app.shape;

import app.elevation.ElevationOverlay;

/** The part of a shape drawable's state that its elevation depends on. */
public final class ShapeState {
    public ElevationOverlay elevationOverlay;
    public float parentElevation;
}
