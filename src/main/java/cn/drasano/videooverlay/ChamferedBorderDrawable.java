/*
 * Fills and outlines a six-sided path inside the drawable bounds, cutting off two opposite corners
 * by a fixed length. The constructor fixes the colours and sizes, and draw rebuilds the path from
 * the current bounds on every call, so resizing needs no extra step.
 */
package cn.drasano.videooverlay;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a semi-transparent background with chamfered top-left and
 * bottom-right corners and a pink stroke.
 */
public final class ChamferedBorderDrawable extends Drawable {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint;
    public final float corner;
    public final float strokeWidth;

    public ChamferedBorderDrawable(float strokeWidthPx, float cornerPx) {
        fillPaint.setColor(0xEB070713);    // rgba(7,7,19,0.92)
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(0xFFFF2BD6);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidthPx);

        this.corner = cornerPx;
        this.strokeWidth = strokeWidthPx;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Every edge is inset by half the stroke width so the stroke, which is centred on the
        // path, stays inside the bounds. For example, bounds 0..100 with stroke 4 give a path
        // running from 2 to 98.
        float l = b.left + strokeWidth / 2;
        float t = b.top + strokeWidth / 2;
        float r = b.right - strokeWidth / 2;
        float bt = b.bottom - strokeWidth / 2;

        Path path = new Path();
        // The cut is measured along each edge from the inset corner: with corner 10, the top-left
        // cut joins (l+10, t) and (l, t+10).
        float c = corner;
        // chamfered top-left → top-right → chamfered bottom-right → bottom-left
        path.moveTo(l + c, t);
        path.lineTo(r, t);
        path.lineTo(r, bt - c);
        path.lineTo(r - c, bt);
        path.lineTo(l, bt);
        path.lineTo(l, t + c);
        path.close();

        // Fill is drawn first and stroke second, so the outline sits on top of the background.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    /**
     * Reports TRANSLUCENT because the fill colour is only partly opaque.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
