package app.shape;

import com.google.android.material.shape.CutCornerTreatment;

/** Cut corner of a material shape. */
public class CutCorner extends CutCornerTreatment {
}
