package app.shape;

import com.google.android.material.shape.RoundedCornerTreatment;

/** Rounded corner of a material shape. */
public class RoundedCorner extends RoundedCornerTreatment {
}
