package app.shape;

import android.content.Context;

import com.google.android.material.shape.MaterialShapeDrawable;

import app.elevation.ElevationOverlay;

/** Material shape drawable whose colour follows the elevation of the views above it. */
public class ElevatedShapeDrawable extends MaterialShapeDrawable {
    public final ShapeState state = new ShapeState();

    public ElevatedShapeDrawable(Context context) {
        initializeElevationOverlay(context);
        state.elevationOverlay = new ElevationOverlay(context);
    }

    public void updateElevation() {
        setParentAbsoluteElevation(state.parentElevation);
    }
}
