/*
 * Paints a rounded frame behind overlay views in one of two looks: style 0 is a gold top-to-bottom
 * gradient with a faint white line near the top, and any other style is a dark layered frame. The
 * layers are built from a blurred outer shadow, a diagonal brown fill, a top gloss, four edge
 * lines and an inner ring. The constructor fixes the corner radius from the stroke width, and draw
 * reads only bounds, style, stroke and radius, building fresh paints on every call.
 */
package cn.drasano.videooverlay;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 叠加视图边框 Drawable. style 0 = 渐变圆角卡片, 其他 style = 带阴影与高光的玻璃质感边框.
 */
public final class OverlayFrameDrawable extends Drawable {

    public final int style;
    public final float strokeWidth;
    public final float radius;

    /**
     * The radius scales with the stroke: style 1 uses 5 times it and every other style 2 times, so
     * strokePx 4 gives 20 or 8. A style such as 2 therefore draws the dark look with the smaller
     * corners.
     */
    public OverlayFrameDrawable(float strokePx, int style) {
        this.style = style;
        switch (style) {
            case 1: {
                this.strokeWidth = strokePx;
                this.radius = strokePx * 5.0f;
                break;
            }
            default: {
                this.strokeWidth = strokePx;
                this.radius = strokePx * 2.0f;
                break;
            }
        }
    }

    /**
     * The paint keeps the default fill style, and drawLine still strokes it at the given width
     * because lines ignore the paint style.
     */
    public static Paint createStrokePaint(float width, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(width);
        p.setColor(color);
        return p;
    }

    @Override public void draw(Canvas canvas) {
        int mode = style;
        float cr = radius;
        float sw = strokeWidth;
        switch (mode) {
            case 0: {
                // ===== 渐变卡片 =====
                Rect bounds = getBounds();
                RectF rect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setShader(new LinearGradient(0f, bounds.top, 0f, bounds.bottom,
                        new int[]{0xfff0dca0, 0xffc8a45e, 0xff8a6d34},
                        new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, cr, cr, bg);
                // The line sits 0.6 stroke widths below the top and is inset two stroke widths per
                // side, so sw 4 places it at top+2.4, running from left+8 to right-8.
                float lineY = bounds.top + sw * 0.6f;
                Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
                line.setStrokeWidth(sw * 1.0f);
                line.setColor(Color.argb(128, 255, 255, 255));
                canvas.drawLine(bounds.left + sw * 2, lineY, bounds.right - sw * 2, lineY, line);
                break;
            }
            default: {
                // ===== 玻璃质感 =====
                Rect b = getBounds();
                float l = b.left, t = b.top, r = b.right, bo = b.bottom;
                float h = bo - t;
                RectF frame = new RectF(l, t, r, bo);

                // 1. 外阴影
                Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
                shadow.setStyle(Paint.Style.STROKE);
                shadow.setStrokeWidth(sw * 1.5f);
                shadow.setColor(0xff7a5a28);
                shadow.setMaskFilter(new BlurMaskFilter(sw * 4.0f, BlurMaskFilter.Blur.NORMAL));
                canvas.drawRoundRect(frame, cr, cr, shadow);

                // 2. 主渐变底
                Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The gradient ends 40% of the way across the bottom edge, giving a diagonal fade;
                // with l 0 and r 100 it ends at x 40.
                base.setShader(new LinearGradient(l, t, l * 0.6f + 0.4f * r, bo,
                        new int[]{0xff2c2114, 0xff221913, 0xff1a130c},
                        new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(frame, cr, cr, base);

                // 3. 上高光
                Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The gloss spans only the top 46% of the height and fades to full transparency,
                // so the lower frame shows the base gradient unchanged.
                gloss.setShader(new LinearGradient(l, t, l, t + h * 0.46f,
                        new int[]{Color.argb(33, 255, 238, 200),
                                  Color.argb(8, 255, 238, 200),
                                  Color.argb(0, 255, 238, 200)},
                        new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(frame, cr, cr, gloss);

                // 4. 斜边
                float lw = sw * 1.5f;
                float off = sw * 0.8f;
                Paint hiL = createStrokePaint(lw, Color.argb(102, 255, 240, 205));
                Paint hiT = createStrokePaint(lw, Color.argb(46, 255, 240, 205));
                Paint shB = createStrokePaint(sw * 1.6f, Color.argb(140, 0, 0, 0));
                Paint ctL = createStrokePaint(lw, Color.argb(115, 0, 0, 0));

                // The edge lines stop one radius short of each corner so they stay on the straight
                // sides, and are pulled in by off. The top and left lines get light tints, while
                // the bottom and right get dark ones.
                canvas.drawLine(l + cr, t + off, r - cr, t + off, hiL);
                canvas.drawLine(l + off, t + cr, l + off, bo - cr, hiT);
                canvas.drawLine(l + cr, bo - off, r - cr, bo - off, shB);
                canvas.drawLine(r - off, t + cr, r - off, bo - cr, ctL);

                // 5. 内边框
                Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                ring.setStyle(Paint.Style.STROKE);
                ring.setStrokeWidth(sw * 1.5f);
                ring.setColor(0xff3c2c16);
                float inset = sw * 0.75f;
                // An inset of 0.75 stroke widths equals half the 1.5-width ring, so the ring's
                // outer edge meets the bounds.
                canvas.drawRoundRect(l + inset, t + inset, r - inset, bo - inset, radius, radius, ring);
                break;
            }
        }
    }

    /**
     * Alpha and color-filter requests are ignored. Opacity is always reported as translucent,
     * since rounded corners and partly transparent layers leave pixels uncovered.
     */
    @Override public void setAlpha(int a) { switch (style) { default: break; } }
    @Override public void setColorFilter(ColorFilter c) { switch (style) { default: break; } }
    @Override public int getOpacity() { switch (style) { default: break; } return PixelFormat.TRANSLUCENT; }
}
