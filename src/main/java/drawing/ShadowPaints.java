/*
 * Prepares drawing objects for shadows: three alpha levels of black (68, 20 and 0 of 255) going
 * outward, a fill paint in the inner color, a transparent clear paint, and a dithered fill paint
 * for the shadow plus an edge paint copied from it. The static stop arrays fix where the gradient
 * colors fall.
 */
package drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPaints {
    public static final int[] gradientColors = new int[3];
    public static final float[] gradientStops = {0.0f, 0.5f, 1.0f};
    public static final int[] edgeColors = new int[4];
    /**
     * The repeated 0.0 stop makes the first two edge colors meet at the same position, so the edge
     * gradient begins with a hard step.
     */
    public static final float[] edgeStops = {0.0f, 0.0f, 0.5f, 1.0f};
    public final Paint clearPaint;
    public final Paint edgePaint;
    public final int innerColor = ColorUtils.setAlphaComponent(Color.BLACK, 68);
    public final int middleColor = ColorUtils.setAlphaComponent(Color.BLACK, 20);
    public final Paint fillPaint;
    public final int outerColor = ColorUtils.setAlphaComponent(Color.BLACK, 0);
    public final Path path = new Path();
    public final Paint shadowPaint;

    public ShadowPaints() {
        Paint paint = new Paint();
        this.fillPaint = paint;
        paint.setColor(this.innerColor);
        Paint paint2 = new Paint();
        this.clearPaint = paint2;
        paint2.setColor(Color.TRANSPARENT);
        Paint paint3 = new Paint(Paint.DITHER_FLAG);
        paint3.setStyle(Paint.Style.FILL);
        this.shadowPaint = paint3;
        // The copy constructor takes shadowPaint's flags and style at this point. Later changes to
        // either paint do not affect the other.
        this.edgePaint = new Paint(paint3);
    }
}
