package cn.drasano.videooverlay.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.drasano.videooverlay.LapTrace;
import cn.drasano.videooverlay.R;
import cn.drasano.videooverlay.SpeedBubble;

/**
 * Speed chart that fills itself: draws a speed-vs-distance curve from the
 * selected LapTrace and a movable "current speed" playhead bound to the playback time.
 * In comparison mode (setComparison), draws two curves normalized by distance percentage.
 * <p>
 * Fully self-drawn with Canvas.
 */
public class SpeedChartView extends View {

    private static final String TAG = "AnalysisChartView";

    /**
     * Dragging the speed line to a playhead position triggers intermediate-frame seeking, throttled to at most ~12.5 requests per second.
     */
    private static final long SEEK_THROTTLE_MS = 80;

    // ---------- Data ----------
    private LapTrace lap;
    // ---------- Coordinate transform ----------
    private float distKmMax; // Chart upper bound distance, the lap's arc length in km (at least 0.1)
    private float speedKphMax; // Chart upper bound speed: max speed rounded up to a 50 step (at least 50)
    private float speedKphMin = 0;
    private float distToPx, speedToPx; // Pixels per km / per kph
    // ---------- Dragging ----------
    private float playheadDistM = 0; // Current playhead (m)
    private boolean dragging = false; // Is dragging the speed line
    private long lastSeekMs = 0;
    // ---------- Comparison chart (normalized percentage) ----------
    private boolean comparisonMode = false;
    private LapTrace cmpLap; // Comparison track
    // ---------- Corner boundaries / labels ----------
    private float[] cornerP; // Corner boundary fractions (0-1)
    private String[] cornerLabel; // corresponding labels
    private int curCornerIdx = -1; // Index of the boundary the playhead is currently in
    private final float padL;
    private final float padR;
    private final float padT;
    private final float padB;
    // ---------- Paint ----------
    private final Paint gridPaint;
    private final Paint axisPaint;
    private final Paint labelPaint;
    private final Paint linePaint; // Speed line stroke
    private final Paint playheadPaint; // Current speed playhead
    private final Paint headDotPaint;
    private final Paint bgPaint;
    private final Paint bubbleHighPaint;
    private final Paint bubbleLowPaint;
    private final Paint bubbleStrokePaint;
    private Paint cmpLinePaint; // Comparison track line stroke
    private Paint legendRefPaint; // Benchmark legend color
    private Paint legendCmpPaint; // Comparison of legend color
    private Paint deltaTextPaint; // delta_s text
    private Paint cornerLinePaint; // Thin dashed line for normal corners
    private Paint cornerCurPaint; // Emphasized lines for current corners
    private Paint cornerLabelPaint; // Corner labels come in two; this is the lighter one
    private Paint cornerLabelCurPaint;
    private Paint cornerPillPaint; // Background pill behind corner labels
    // ---------- Layout / view size ----------
    private int viewW;

    private int viewH;
    private float plotL;

    private float plotR;
    private float plotT;

    private float plotB;

    private float plotW;
    private float plotH;
    /**
     * Drag listener.
     */
    private OnPlayheadDragListener dragListener;
    private float refStartD, refEndD, cmpStartD, cmpEndD;
    private float playheadP = 0;
    private float deltaS = Float.NaN;
    private final Path linePath = new Path();
    private final Path cmpPath = new Path();
    private OnCornerTapListener cornerTapListener;

    // ------------------------------------------------------------------
    public SpeedChartView(Context c) {
        this(c, null);
    }

    public SpeedChartView(Context c, AttributeSet a) {
        super(c, a);
        final float d = getResources().getDisplayMetrics().density;
        // Padding is in dp. The 36dp left padding leaves room for the speed labels drawn at x = 4.
        padL = 36 * d;
        padR = 12 * d;
        padT = 12 * d;
        padB = 22 * d;

        gridPaint = new Paint();
        gridPaint.setColor(0xFF1F2333);
        gridPaint.setStrokeWidth(1 * d);
        axisPaint = new Paint();
        axisPaint.setColor(0xFF333A4D);
        axisPaint.setStrokeWidth(1 * d);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xFF8A91A8);
        labelPaint.setTextSize(10 * d);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * d);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(0xFF06B6D4);
        playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        playheadPaint.setColor(0xFFEF4444);
        playheadPaint.setStrokeWidth(2 * d);
        headDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headDotPaint.setColor(0xFFEF4444);
        headDotPaint.setStyle(Paint.Style.FILL);
        bgPaint = new Paint();
        bgPaint.setColor(0xFF0A0A14);
        bubbleHighPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleHighPaint.setStyle(Paint.Style.FILL);
        bubbleHighPaint.setColor(0xFF10B981);
        bubbleLowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleLowPaint.setStyle(Paint.Style.FILL);
        bubbleLowPaint.setColor(0xFFEF4444);
        bubbleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleStrokePaint.setStyle(Paint.Style.STROKE);
        bubbleStrokePaint.setStrokeWidth(1.5f * d);
        bubbleStrokePaint.setColor(0xFF0A0A14);

        cmpLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cmpLinePaint.setStyle(Paint.Style.STROKE);
        cmpLinePaint.setStrokeWidth(2 * d);
        cmpLinePaint.setStrokeJoin(Paint.Join.ROUND);
        cmpLinePaint.setColor(0xFFE879F9);
        legendRefPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        legendRefPaint.setColor(0xFF06B6D4);
        legendRefPaint.setTextSize(10 * d);
        legendRefPaint.setFakeBoldText(true);
        legendCmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        legendCmpPaint.setColor(0xFFE879F9);
        legendCmpPaint.setTextSize(10 * d);
        legendCmpPaint.setFakeBoldText(true);
        deltaTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The delta text size equals the top padding, 12dp, so the text fits in the strip above
        // the plot.
        deltaTextPaint.setTextSize(padT);
        deltaTextPaint.setFakeBoldText(true);
        deltaTextPaint.setTextAlign(Paint.Align.RIGHT);
        cornerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerLinePaint.setColor(0xFF3A3F4A);
        cornerLinePaint.setStrokeWidth(1 * d);
        cornerLinePaint.setPathEffect(new DashPathEffect(new float[]{4 * d, 4 * d}, 0));
        cornerCurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerCurPaint.setColor(0xFFFBBF24);
        cornerCurPaint.setStrokeWidth(1.6f * d);
        cornerLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerLabelPaint.setColor(0xFFB8C0CC);
        cornerLabelPaint.setTextSize(9 * d);
        cornerLabelPaint.setFakeBoldText(true);
        cornerLabelPaint.setTextAlign(Paint.Align.CENTER);
        cornerLabelCurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerLabelCurPaint.setColor(0xFF0A0A0A);
        cornerLabelCurPaint.setTextSize(9.5f * d);
        cornerLabelCurPaint.setFakeBoldText(true);
        cornerLabelCurPaint.setTextAlign(Paint.Align.CENTER);
        cornerPillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPillPaint.setStyle(Paint.Style.FILL);

        // Touchable: in single-track mode drag adjusts playhead time;
        // in comparison mode taps corner labels to jump.
        setClickable(true);
    }

    /**
     * Tap listener during comparison mode.
     */
    public void setOnCornerTapListener(OnCornerTapListener l) {
        cornerTapListener = l;
    }

    @Override
    public boolean performClick() {
        // Returns true regardless of the super result, since the click has been handled by the
        // touch logic that called this.
        super.performClick();
        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The plot rectangle and scales depend on the view size, so they are rebuilt on every
        // resize.
        super.onSizeChanged(w, h, oldw, oldh);
        viewW = w;
        viewH = h;
        recompute();
    }

    /**
     * Load a new lap; resets to single-track mode.
     */
    public void setLap(LapTrace lap) {
        this.lap = lap;
        // Any earlier comparison is dropped, so onDraw and touch handling fall back to
        // single-track behaviour.
        comparisonMode = false;
        cmpLap = null;
        recompute();
        invalidate();
    }

    /**
     * Drag listener.
     */
    public void setOnPlayheadDragListener(OnPlayheadDragListener l) {
        dragListener = l;
    }

    /**
     * Load in comparison mode: draw two curves by distance percentage, delta_s, etc.
     */
    public void setComparison(LapTrace ref, LapTrace cmp,
                              float rs, float re, float cs, float ce) {
        lap = ref;
        cmpLap = cmp;
        refStartD = rs;
        refEndD = re;
        cmpStartD = cs;
        cmpEndD = ce;
        comparisonMode = true;
        recompute();
        invalidate();
    }

    /**
     * Set corner label boundaries (fraction along the comparison axis).
     */
    public void setCorners(float[] fractions, String[] labels) {
        cornerP = fractions;
        cornerLabel = labels;
        // A previous highlight index may not exist in the new boundary set, so emphasis is cleared
        // until setCurrentCorner is called.
        curCornerIdx = -1;
        invalidate();
    }

    /**
     * Update the corner the playhead is in (for emphasis), skipping updates when unchanged.
     */
    public void setCurrentCorner(int idx) {
        // Skips the redraw when called repeatedly with the same corner during playback.
        if (idx == curCornerIdx) return;
        curCornerIdx = idx;
        invalidate();
    }

    // ------------------------------------------------------------------
    // Geometry and scale
    // ------------------------------------------------------------------

    private void recompute() {
        // Exits silently before layout or without a lap. onSizeChanged calls this again once a
        // size is known, so setLap before layout still gets a scale.
        if (lap == null || viewW == 0 || viewH == 0) return;
        plotL = padL;
        plotR = viewW - padR;
        plotT = padT;
        plotB = viewH - padB;
        plotW = plotR - plotL;
        plotH = plotB - plotT;

        // Comparison mode leaves distToPx and distKmMax as they were. Only the single-track
        // drawing and dragging read them.
        if (comparisonMode && cmpLap != null) {
            recomputeComparison();
            return;
        }

        // Floor of 0.1 km keeps distToPx finite when arcM is zero or tiny.
        distKmMax = Math.max(0.1f, lap.arcM / 1000f);
        // Speed axis: round the lap max speed up to a multiple of 50 kph, so the top grid line always
        // sits at or above the highest point; at least 50.
        speedKphMax = Math.max(50f, (float) Math.ceil(lap.maxSpeed / 50f) * 50f);
        speedKphMin = 0;
        distToPx = plotW / distKmMax;
        speedToPx = plotH / (speedKphMax - speedKphMin);

        linePath.reset();
        final int n = lap.size();
        for (int i = 0; i < n; i++) {
            final float x = plotL + (lap.cumDistM[i] / 1000f) * distToPx;
            final float y = plotB - (lap.speeds[i] - speedKphMin) * speedToPx;
            if (i == 0) linePath.moveTo(x, y);
            else linePath.lineTo(x, y);
        }
    }

    /**
     * Comparison-mode scale: both tracks share the y-axis, with the top gridline rounded up
     * to a multiple of 50 kph, covering the highest sampled point of either track. The x-axis uses
     * percentage (0-1).
     */
    private void recomputeComparison() {
        final int N = 120;
        float vmax = 1f;
        // Samples 121 evenly spaced fractions (0, 1/120, ... 1) of each track's distance range.
        // vmax starts at 1, so the axis is never scaled from zero.
        for (int i = 0; i <= N; i++) {
            final float p = i / (float) N;
            // Fraction p maps into each track's own [start, end] distance window, so both curves
            // are aligned by percentage, not by metres.
            final float a = lap.speedAtDistance(refStartD + (refEndD - refStartD) * p);
            final float b = cmpLap.speedAtDistance(cmpStartD + (cmpEndD - cmpStartD) * p);
            if (a > vmax) vmax = a;
            if (b > vmax) vmax = b;
        }
        // Example: a highest sampled speed of 212 on either track gives a top of 250. Peaks
        // between samples are not covered.
        this.speedKphMax = Math.max(50f, (float) Math.ceil(vmax / 50f) * 50f);
        this.speedKphMin = 0;
        speedToPx = plotH / (speedKphMax - speedKphMin);

        linePath.reset();
        cmpPath.reset();
        for (int i = 0; i <= N; i++) {
            final float p = i / (float) N;
            final float x = plotL + p * plotW;
            final float vA = lap.speedAtDistance(refStartD + (refEndD - refStartD) * p);
            final float vB = cmpLap.speedAtDistance(cmpStartD + (cmpEndD - cmpStartD) * p);
            final float yA = plotB - (vA - speedKphMin) * speedToPx;
            final float yB = plotB - (vB - speedKphMin) * speedToPx;
            if (i == 0) {
                linePath.moveTo(x, yA);
                cmpPath.moveTo(x, yB);
            } else {
                linePath.lineTo(x, yA);
                cmpPath.lineTo(x, yB);
            }
        }
    }

    // ------------------------------------------------------------------
    // Draw
    // ------------------------------------------------------------------

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, viewW, viewH, bgPaint);
        if (lap == null) return;

        if (comparisonMode && cmpLap != null) {
            drawComparison(canvas);
            return;
        }

        // horizontal grid + speed scale
        for (float v = 50; v < speedKphMax; v += 50) {
            final float y = plotB - (v - speedKphMin) * speedToPx;
            canvas.drawLine(plotL, y, plotR, y, gridPaint);
            canvas.drawText(String.format("%.0f", v), 4, y + 4, labelPaint);
        }
        // km scale
        float step = distKmMax > 4 ? 1 : (distKmMax > 2 ? 0.5f : 0.25f);
        for (float km = step; km < distKmMax; km += step) {
            final float x = plotL + km * distToPx;
            canvas.drawLine(x, plotT, x, plotB, gridPaint);
            canvas.drawText(String.format("%.1f", km), x - 8, plotB + 14, labelPaint);
        }
        // axes
        canvas.drawLine(plotL, plotB, plotR, plotB, axisPaint);
        canvas.drawLine(plotL, plotT, plotL, plotB, axisPaint);
        canvas.drawText("km", plotR - 18, plotB + 14, labelPaint);
        canvas.drawText("kph", 4, plotT + 8, labelPaint);

        // speed curve
        canvas.drawPath(linePath, linePaint);

        // bubbles (drawn over the main curve)
        if (lap.bubbles != null && lap.bubbles.length > 0) {
            final float br = 4f * getResources().getDisplayMetrics().density;
            for (final SpeedBubble b : lap.bubbles) {
                final float bx = plotL + (b.distanceM / 1000f) * distToPx;
                final float by = plotB - (b.speedKph - speedKphMin) * speedToPx;
                canvas.drawCircle(bx, by, br, b.high ? bubbleHighPaint : bubbleLowPaint);
                canvas.drawCircle(bx, by, br, bubbleStrokePaint);
            }
        }

        // current speed playhead
        final float phDist = playheadDistM / 1000f;
        final float ph = plotL + phDist * distToPx;
        canvas.drawLine(ph, plotT, ph, plotB, playheadPaint);
        // dot at the current speed/distance point
        final float phSpeed;
        {
            // The dot takes the speed of the sample that findIndexAt returns for the playhead
            // time, so its height moves in sample steps rather than along the line between
            // samples.
            final float t = lap.tAtDistance(playheadDistM);
            final int seg = lap.findIndexAt(t);
            phSpeed = lap.speeds[seg];
        }
        final float phY = plotB - (phSpeed - speedKphMin) * speedToPx;
        canvas.drawCircle(ph, phY, 5f * getResources().getDisplayMetrics().density, headDotPaint);
    }

    private void drawComparison(Canvas canvas) {
        final float d = getResources().getDisplayMetrics().density;
        // horizontal gridlines + axis labels (at the top-bound speed step)
        for (float v = 50; v < speedKphMax; v += 50) {
            final float y = plotB - (v - speedKphMin) * speedToPx;
            canvas.drawLine(plotL, y, plotR, y, gridPaint);
            canvas.drawText(String.format("%.0f", v), 4, y + 4, labelPaint);
        }
        canvas.drawLine(plotL, plotB, plotR, plotB, axisPaint);
        canvas.drawLine(plotL, plotT, plotL, plotB, axisPaint);
        canvas.drawText("kph", 4, plotT + 8, labelPaint);
        // corner boundaries (at fraction positions along the comparison axis)
        if (cornerP != null) {
            for (int i = 0; i < cornerP.length; i++) {
                final float x = plotL + cornerP[i] * plotW;
                canvas.drawLine(x, plotT, x, plotB, i == curCornerIdx ? cornerCurPaint : cornerLinePaint);
            }
        }
        // The comparison curve is drawn first so the benchmark line stays visible where the two
        // overlap.
        canvas.drawPath(cmpPath, cmpLinePaint);   // Track below
        canvas.drawPath(linePath, linePaint);      // Benchmark on top
        // current playhead (at the corresponding percentage position)
        final float px = plotL + playheadP * plotW;
        canvas.drawLine(px, plotT, px, plotB, playheadPaint);

        // legend (top left) + delta_s (top right)
        final String ref = getResources().getString(R.string.chart_ref);
        final String cmp = getResources().getString(R.string.chart_cmp);
        canvas.drawText(ref, plotL + 6 * d, plotT + 11 * d, legendRefPaint);
        canvas.drawText(cmp, plotL + 40 * d, plotT + 11 * d, legendCmpPaint);
        // deltaS starts as NaN, so nothing is drawn until setPlayheadP has supplied a value.
        if (!Float.isNaN(deltaS)) {
            // Only non-negative values need a "+": String.format already prefixes negatives with
            // "-".
            final String ds = (deltaS >= 0 ? "+" : "")
                    + String.format("%.2f", deltaS) + "s";
            // delta_s color: + red, - green, near zero white
            deltaTextPaint.setColor(deltaS > 0.005f ? 0xFFEF4444
                    : (deltaS < -0.005f ? 0xFF10B981 : 0xFFFFFFFF));
            canvas.drawText("\u0394 " + ds, plotR - 2, plotT + 12 * d, deltaTextPaint);
        }
        // corner labels: centered on each boundary line along the top edge, two styles (current is highlighted,
        // normal is lighter), each with its own background pill.
        if (cornerLabel != null && cornerP != null) {
            final float h = 12 * d;
            // Bounded by both arrays, so mismatched lengths from setCorners draw only the pairs
            // that exist.
            for (int i = 0; i < cornerLabel.length && i < cornerP.length; i++) {
                final float cx = plotL + cornerP[i] * plotW;
                final boolean cur = (i == curCornerIdx);
                final Paint lp = cur ? cornerLabelCurPaint : cornerLabelPaint;
                final float tw = lp.measureText(cornerLabel[i]);
                cornerPillPaint.setColor(cur ? 0xFFFBBF24 : 0xCC10131C);
                final float w = tw / 2f, pad = 3 * d;
                canvas.drawRoundRect(cx - w - pad, plotT + 0.5f * d,
                        cx + w + pad, plotT + 0.5f * d + h, pad, pad, cornerPillPaint);
                // The baseline sits one pad above the pill bottom, inside the 12dp-high pill.
                canvas.drawText(cornerLabel[i], cx, plotT + 0.5f * d + h - pad, lp);
            }
        }
    }

    /**
     * Touching the speed chart drags the playhead to the corresponding position, syncing the time: dragging seeks continuously
     * (throttled), and the position is locked once on touch-up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Comparison mode: tap near a corner boundary to jump to that corner
        if (comparisonMode) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Claims the gesture only when a tap could lead somewhere. Returning false
                    // here means the following ACTION_UP is not delivered to this view.
                    return cornerP != null && cornerTapListener != null;
                case MotionEvent.ACTION_UP:
                    if (cornerP == null || cornerTapListener == null) break;
                    final float tx = ev.getX();
                    int best = -1;
                    float bestDx = Float.MAX_VALUE;
                    for (int i = 0; i < cornerP.length; i++) {
                        final float cx = plotL + cornerP[i] * plotW;
                        final float dx = Math.abs(tx - cx);
                        // Strict comparison, so when two boundaries are equally close the lower
                        // index wins.
                        if (dx < bestDx) {
                            bestDx = dx;
                            best = i;
                        }
                    }
                    // Only taps within 18dp of the nearest boundary count
                    final float tapTol = 18 * getResources().getDisplayMetrics().density;
                    // Taps farther than 18dp from every boundary fall through to the default
                    // handling, and no listener is called.
                    if (best >= 0 && bestDx <= tapTol) {
                        cornerTapListener.onCornerTap(best, cornerP[best]);
                        performClick();
                        return true;
                    }
                    break;
            }
            return super.onTouchEvent(ev);
        }
        if (lap == null || dragListener == null) return super.onTouchEvent(ev);
        float x = ev.getX();
        // Touches outside the plot horizontally are pinned to its left or right edge.
        x = Math.max(plotL, Math.min(plotR, x));
        // Converts the clamped x back to metres along the lap. With plotW 300px and distKmMax 3,
        // distToPx is 100 px/km, so a touch 150px right of plotL gives 1.5 km, i.e. 1500 m.
        float distM = (x - plotL) / distToPx * 1000f;
        if (distM < 0) distM = 0;
        // Needed because distKmMax is at least 0.1 km: for a lap shorter than 100 m the plot is
        // wider than the lap, and a touch near the right edge would otherwise pass arcM.
        if (distM > lap.arcM) distM = lap.arcM;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                playheadDistM = distM;
                // Zeroing the last seek time lets the first doSeek of a new gesture pass the
                // throttle at once.
                lastSeekMs = 0;
                dragListener.onDragStart();
                doSeek(distM);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move without a preceding down on this view is not handled.
                if (!dragging) return false;
                playheadDistM = distM;
                doSeek(distM);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    playheadDistM = distM;
                    // The final position is always sent here without the throttle, so a move that
                    // doSeek dropped cannot leave playback out of step with the playhead. The seek
                    // goes out before onDragEnd.
                    dragListener.onSeek(lap.tAtDistance(distM));
                    dragListener.onDragEnd();
                    invalidate();
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void doSeek(float distM) {
        final long now = System.currentTimeMillis();
        // Wall-clock throttle: a seek goes out only when at least 80 ms have passed since the last
        // one. Drops in between are caught by the unthrottled seek on touch-up.
        if (now - lastSeekMs < SEEK_THROTTLE_MS) return;
        lastSeekMs = now;
        dragListener.onSeek(lap.tAtDistance(distM));
    }

    /**
     * Notify playback time (single-track mode): update the playhead position from t
     * (no time writing, no seek, purely visual).
     */
    public void setPlayheadAtT(double tSec) {
        if (lap == null) return;
        // Only moves the drawn playhead. No listener is called, so playback-driven updates cannot
        // trigger seeks.
        playheadDistM = lap.distanceAtT(tSec);
        invalidate();
    }

    /**
     * Notify playback progress (comparison mode): p is the current fraction (0-1) along the comparison axis,
     * and dS is the current delta_s.
     */
    public void setPlayheadP(float p, float dS) {
        // The fraction is clamped to 0-1 so the playhead line never leaves the plot area.
        playheadP = Math.max(0f, Math.min(1f, p));
        deltaS = dS;
        invalidate();
    }

    /**
     * Drag and time callback.
     */
    public interface OnPlayheadDragListener {
        void onDragStart();

        /**
         * Intermediate-frame seek during dragging (throttled).
         */
        void onSeek(float tSec);

        void onDragEnd();
    }

    public interface OnCornerTapListener {
        void onCornerTap(int index, float fraction);
    }
}
