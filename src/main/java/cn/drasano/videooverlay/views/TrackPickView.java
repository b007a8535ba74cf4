/*
 * Draws a track given in meters as a polyline scaled to fit the view, lets a tap snap to the
 * nearest valid track point as the target, and shows a separate position marker. setTrack stores
 * the parallel coordinate arrays and calls recomputeFit, which onSizeChanged also calls once the
 * view has a size. sx/sy map meters to pixels and mxFromScreen/myFromScreen invert that mapping
 * for touches. On ACTION_UP a pick is stored, redrawn and reported to the OnPickListener. NaN
 * points are skipped everywhere and split the drawn line.
 */
package cn.drasano.videooverlay.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.drasano.videooverlay.R;

/**
 * 轨迹选点视图：点击轨迹附近的位置，吸附到最近的轨迹点作为靶点。
 *
 * - 深色细线 = 轨迹折线
 * - 蓝色实心圈 = 已选定的靶点
 * - 金色细环 = 位置标记
 */
public class TrackPickView extends View {

    public interface OnPickListener {
        /** 选中的轨迹点坐标（米）。 */
        void onPick(double targetXMeters, double targetYMeters);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pickFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pickRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint posPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint posRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Parallel arrays read by the same index, so ys must be at least as long as xs; a NaN in
     * either marks a gap.
     */
    private float[] xs, ys;
    // fit transform
    private double minX, minY, scale;
    /**
     * padX/padY place the fitted track centered inside the 20dp margin; drawW/drawH are the area
     * inside that margin.
     */
    private float padX, padY, drawW, drawH;
    // 靶点
    private boolean hasPick = false;
    private double pickMx, pickMy;
    // 位置标记（坐标为 NaN 时隐藏）
    private boolean hasPos = false;
    private double posMx, posMy;
    // 关闭后点击轨迹不再选点
    private boolean pickEnabled = true;
    private OnPickListener listener;

    public TrackPickView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(dp(2.5f));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setColor(0xFF3A4150);

        pickFill.setColor(0xFF00D4FF);
        pickRing.setStyle(Paint.Style.STROKE);
        pickRing.setStrokeWidth(dp(2f));
        pickRing.setColor(0xFF00D4FF);

        posPaint.setColor(0xFFFFD700);
        posRing.setStyle(Paint.Style.STROKE);
        posRing.setStrokeWidth(dp(1.5f));
        posRing.setColor(0x66FFD700);

        hintPaint.setColor(0xFF666666);
        hintPaint.setTextSize(dp(11f));
    }

    /**
     * Converts dp to pixels, e.g. 2.5dp at density 2 gives 5px.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    public void setOnPickListener(OnPickListener l) {
        this.listener = l;
    }

    /** 关闭后点击不再选点，未选点时也不显示提示文字。 */
    public void setPickEnabled(boolean enabled) {
        this.pickEnabled = enabled;
        invalidate();
    }

    /** 设置靶点并立即重绘。 */
    public void setPickMeters(double mx, double my) {
        this.pickMx = mx;
        this.pickMy = my;
        this.hasPick = true;
        invalidate();
    }

    public boolean hasPick() { return hasPick; }

    /**
     * 设置（或移动）位置标记；任一坐标为 NaN 时隐藏。
     */
    public void setPositionMarker(double mx, double my) {
        this.posMx = mx;
        this.posMy = my;
        this.hasPos = !Double.isNaN(mx) && !Double.isNaN(my);
        invalidate();
    }

    /**
     * Clears the pick and the marker because their old coordinates belong to the previous track.
     * If the view has no width yet, recomputeFit returns at once and onSizeChanged does the fit
     * later.
     */
    public void setTrack(float[] xsMeters, float[] ysMeters) {
        this.xs = xsMeters;
        this.ys = ysMeters;
        this.hasPick = false;
        this.hasPos = false;
        recomputeFit();
        invalidate();
    }

    private void recomputeFit() {
        if (xs == null || xs.length == 0 || getWidth() == 0) return;
        double mnx = Double.MAX_VALUE, mny = Double.MAX_VALUE, mxx = -Double.MAX_VALUE, mxy = -Double.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            if (Float.isNaN(xs[i]) || Float.isNaN(ys[i])) continue;
            mnx = Math.min(mnx, xs[i]); mxx = Math.max(mxx, xs[i]);
            mny = Math.min(mny, ys[i]); mxy = Math.max(mxy, ys[i]);
        }
        minX = mnx; minY = mny;
        // Every point was NaN: the previous scale is kept, and for a first track it stays 0, so
        // onDraw and onTouchEvent do nothing.
        if (mnx == Double.MAX_VALUE) return;
        float pad = dp(20f);
        drawW = getWidth() - 2 * pad;
        drawH = getHeight() - 2 * pad;
        // The 1e-6 floor keeps a single point or a perfectly straight line from dividing by zero.
        double spanX = Math.max(1e-6, mxx - mnx), spanY = Math.max(1e-6, mxy - mny);
        double sx = drawW / spanX, sy = drawH / spanY;
        // Example: drawW 400, drawH 200 and spans of 100 by 100 m give sx 4 and sy 2, so scale is
        // 2. fitW and fitH are both 200, padX becomes pad+100 and padY becomes pad, which centers
        // the track horizontally.
        scale = Math.min(sx, sy); // aspect fit
        double fitW = spanX * scale, fitH = spanY * scale;
        padX = pad + (float) ((drawW - fitW) / 2);
        padY = pad + (float) ((drawH - fitH) / 2);
    }

    private float sx(double mx) { return padX + (float) ((mx - minX) * scale); }
    // y 轴翻转：世界 +y 向上，屏幕 y 向下。
    private float sy(double my) { return getHeight() - (padY + (float) ((my - minY) * scale)); }
    /**
     * These invert sx/sy so that a touch pixel maps back to meters with the same transform.
     */
    private double mxFromScreen(float px) { return minX + (px - padX) / scale; }
    private double myFromScreen(float py) { return minY + (getHeight() - py - padY) / scale; }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recomputeFit();
    }

    @Override
    public void onDraw(Canvas c) {
        if (xs == null || scale == 0) return;
        // Polyline
        float px = Float.NaN, py = Float.NaN;
        for (int i = 0; i < xs.length; i++) {
            // Resetting px to NaN makes the next valid point start a new segment instead of
            // bridging the gap.
            if (Float.isNaN(xs[i]) || Float.isNaN(ys[i])) { px = Float.NaN; continue; }
            float x = sx(xs[i]), y = sy(ys[i]);
            if (!Float.isNaN(px)) c.drawLine(px, py, x, y, trackPaint);
            px = x; py = y;
        }
        if (hasPick) {
            float x = sx(pickMx), y = sy(pickMy);
            c.drawCircle(x, y, dp(6f), pickFill);
            c.drawCircle(x, y, dp(11f), pickRing);
        } else if (pickEnabled) {
            c.drawText(getResources().getString(R.string.va_track_pick_hint),
                    dp(14f), getHeight() - dp(12f), hintPaint);
        }
        // 位置标记：金色细环 + 小点，区别于靶点。
        if (hasPos) {
            float x = sx(posMx), y = sy(posMy);
            c.drawCircle(x, y, dp(11f), posRing);
            c.drawCircle(x, y, dp(5f), posPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With no fit there are no coordinates to map, so default handling is used.
        if (xs == null || scale == 0) return super.onTouchEvent(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按下时禁止父级拦截，使整个手势留在本 View 内。
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true for ACTION_DOWN is what makes the later MOVE and UP events arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP: {
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (!pickEnabled) return true;
                // The nearest point is searched in meters, but the acceptance test below is done
                // in pixels.
                double mx = mxFromScreen(e.getX()), my = myFromScreen(e.getY());
                // 找最近的有效轨迹点。
                int bestIdx = findNearestTrackPoint(mx, my);
                if (bestIdx < 0) return true;
                float psx = sx(xs[bestIdx]), psy = sy(ys[bestIdx]);
                // The limit is 40dp, e.g. 80px at density 2. A tap 100px from the nearest point
                // only clicks and leaves the pick unchanged.
                if ((float) Math.hypot(e.getX() - psx, e.getY() - psy) > dp(40f)) {
                    performClick(); // 点击离轨迹过远：不选点，只触发点击
                    return true;
                }
                pickMx = xs[bestIdx];
                pickMy = ys[bestIdx];
                hasPick = true;
                invalidate();
                // The listener receives the snapped track point, not the tapped location.
                if (listener != null) listener.onPick(pickMx, pickMy);
                performClick();
                return true;
            }
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    /** 线性扫描全部有效轨迹点，返回最近点下标；没有时返回 -1。 */
    private int findNearestTrackPoint(double mx, double my) {
        if (xs == null || xs.length == 0) return -1;
        int bestIdx = -1;
        double bestD2 = Double.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            if (Float.isNaN(xs[i]) || Float.isNaN(ys[i])) continue;
            double dx = xs[i] - mx, dy = ys[i] - my;
            double d2 = dx * dx + dy * dy;
            // The strict comparison keeps the lowest index when two points are equally near.
            if (d2 < bestD2) {
                bestD2 = d2;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    @Override
    public boolean performClick() {
        // Returns true whether or not a click listener handled the click.
        super.performClick();
        return true;
    }
}
