/*
 * Draws a lap map panel: optional map tiles, a speed-coloured trace, a start marker, speed bubbles
 * and a playhead marker that stays at a fixed screen spot while the map pans under it. Each
 * LapTrace point in local metres becomes latitude/longitude around a projection centre, then
 * zoom-17 Web Mercator units, then pixels measured from the playhead's mercator position.
 * recomputeProjection needs both a lap and a non-zero size; it runs from onSizeChanged, setLap and
 * setSatelliteContext and fills the projected points, scale, playhead position and segment colours
 * that onDraw and onTouchEvent read. Without a projection centre lapMx stays null, so only a hint
 * is drawn and taps go to the parent. Missing tiles are queued on the fetcher's executor and
 * redrawn once loaded; a tap near the trace reports that point's video time to the OnSeekListener.
 */
package cn.drasano.videooverlay.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.drasano.videooverlay.CallbackTarget;

import cn.drasano.videooverlay.BackgroundTask;
import cn.drasano.videooverlay.LapTrace;
import cn.drasano.videooverlay.SpeedBubble;
import cn.drasano.videooverlay.TileFetcher;

import java.util.Locale;

//  地图视图：
//      - 瓦片底图（异步加载）
//      - 按速度着色的分段轨迹线（HSV 色相 0→120）
//      - 起始点、播放头、速度气泡
//      - 视图跟随播放头平移
public class MapView extends View {

    /**
     * Callback for taps on the trace; onTouchEvent calls it only when the nearest projected point
     * lies within the tap tolerance.
     */
    public interface OnSeekListener {
        /** 点击轨迹时回调，传入最近轨迹点的 t_v。 */
        void onSeek(float tV);
    }

    private static final String TAG = "AnalysisMapView";

    /** 视图内边距 (px)，也用作提示文字字号。 */
    private final float padPx;

    /**
     * Its colour is reset before every segment and the closing line, so its current colour is only
     * meaningful during a single drawLine.
     */
    private final Paint linePaint;
    private final Paint headPaint;
    private final Paint headBorderPaint;
    private final Paint bgPaint;
    private final Paint hintPaint;
    private final Paint bubbleHighFill;
    private final Paint bubbleLowFill;
    private final Paint bubbleStroke;
    private final Paint bubbleText;
    private final Paint tilePaint;   // 瓦片底图用，半透明

    private final Path tracePath = new Path();

    /**
     * Null until setLap is called; recomputeProjection, the draw methods and touch handling all
     * return early while it is null.
     */
    private LapTrace lap;

    /** 瓦片来源——为空时不画底图。 */
    private TileFetcher tileFetcher;

    /** 投影中心纬度/经度，用于把本地米坐标换算成经纬度。
     *  若为 NaN：不做 mercator 投影，走 fit 回退。 */
    private double projLat = Double.NaN;
    private double projLon = Double.NaN;

    private OnSeekListener tapListener;
    /**
     * Used both in the tile cache key and as the zoom passed on when a loaded tile is reported.
     */
    private static final int TILE_ZOOM = 17;
    private static final int TILE_SIZE = 256;

    /** 缩放级别 17 下整个世界的 mercator 宽度 = 256 * 2^17。 */
    private static final double WEB_MERCATOR_MAX = 3.3554432E7;

    /**
     * Pixels per mercator unit, set in recomputeProjection so that 100 m fits the padded short
     * side; it is not set on the no-centre path, where nothing is drawn with it.
     */
    private double mercatorToViewScale;     // mercator unit → px 缩放系数

    /**
     * Parallel to the lap's points, index for index; null whenever there is no projection centre,
     * which the draw and touch code use as their "not ready" test.
     */
    private double[] lapMx, lapMy;          // mercator 投影后的轨迹点
    /**
     * The point that mxToView and myToView map to the fixed screen anchor, so moving it pans the
     * whole map.
     */
    private double playheadMx, playheadMy;  // 播放头处的 mercator 坐标

    /**
     * Zero until the first onSizeChanged; recomputeProjection refuses to run while either is zero.
     */
    private int viewW, viewH;           // 本视图实测出的宽高
    
    /** 每段的 HSV 渐变色 (共 n_seg = N - 1)。 */
    private int[] segColor;

    /** 播放头沿轨迹的距离 (m)。 */
    private float playheadDistM = 0;
    
    private static final float PLAYHEAD_SCREEN_Y_FRAC = 0.5f; // 播放头在垂直方向的位置 50%
    
    private static final float FOLLOW_RADIUS_METERS = 50f;    // 跟随模式的显示半径 (m)

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and multiplied by density; at density 3 the padding is 36 px and
        // the trace stroke 12 px.
        float density = getResources().getDisplayMetrics().density;
        padPx = 12f * density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4f * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headPaint.setStyle(Paint.Style.FILL);
        headPaint.setColor(0xFFEF4444);
        headBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headBorderPaint.setStyle(Paint.Style.STROKE);
        headBorderPaint.setStrokeWidth(2f * density);
        headBorderPaint.setColor(Color.WHITE);
        bgPaint = new Paint();
        bgPaint.setColor(0xFF0A0A14);
        hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hintPaint.setColor(0xFF666666);
        hintPaint.setTextSize(padPx);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        bubbleHighFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleHighFill.setStyle(Paint.Style.FILL);
        bubbleHighFill.setColor(0xFF10B981);
        bubbleLowFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleLowFill.setStyle(Paint.Style.FILL);
        bubbleLowFill.setColor(0xFFEF4444);
        bubbleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleStroke.setStyle(Paint.Style.STROKE);
        bubbleStroke.setStrokeWidth(1.5f * density);
        bubbleStroke.setColor(0xFF0A0A14);
        bubbleText = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleText.setColor(Color.WHITE);
        bubbleText.setTextSize(9f * density);
        bubbleText.setTextAlign(Paint.Align.CENTER);
        bubbleText.setFakeBoldText(true);
        tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // 198 of 255 leaves the tiles partly see-through over the dark background.
        tilePaint.setAlpha(198);
        // Being clickable makes the base View accept the touch sequence, so the ACTION_UP that
        // onTouchEvent looks for is delivered.
        setClickable(true);
    }

    /**
     * Projects each bubble's metre position through the same metres→mercator→view chain as the
     * trace, so bubbles pan with the playhead.
     */
    private void drawBubbles(Canvas canvas) {
        if (lap == null || lap.bubbles == null || lap.bubbles.length == 0
                || lapMx == null) return;
        float d = getResources().getDisplayMetrics().density;
        float br = 11.0f * d;             // 气泡半径
        float textDy = 3.5f * d;          // 文字基线相对圆心的下移量
        for (SpeedBubble bub : lap.bubbles) {
            double[] mv = metersToMercator(bub.x, bub.y);
            float sx = mxToView(mv[0]);
            float sy = myToView(mv[1]);
            // 视口剪裁：明显在外的气泡不画
            if (sx < -50 || sx > viewW + 50 || sy < -50 || sy > viewH + 50) continue;
            canvas.drawCircle(sx, sy, br, bub.high ? bubbleHighFill : bubbleLowFill);
            canvas.drawCircle(sx, sy, br, bubbleStroke);
            // 文字：速度取整
            String s = String.format(Locale.US, "%d", Math.round(bub.speedKph));
            canvas.drawText(s, sx, sy + textDy, bubbleText);
        }
    }

    /**
     * Works out which 256-unit tiles cover the view around the playhead, draws the cached ones and
     * queues loads for the rest.
     */
    private void drawTiles(Canvas canvas) {
        if (tileFetcher == null || Double.isNaN(projLat) || lapMx == null) return;

        double pcx = playheadMx;
        // Example: width 1080 px and scale 12.04 give halfW of about 44.9 units; vertically the
        // playhead fraction gives the distance to the top edge.
        double halfW = viewW / 2.0 / mercatorToViewScale;      // 半个视图宽对应的 mercator 距离
        double halfH = viewH * PLAYHEAD_SCREEN_Y_FRAC / mercatorToViewScale;
        // Floor turns a mercator range into tile columns, e.g. pcx 1000 spans 955.1 to 1044.9,
        // giving txMin 3 and txMax 4.
        int txMin = (int) Math.floor((pcx - halfW) / TILE_SIZE);
        int txMax = (int) Math.floor((pcx + halfW) / TILE_SIZE);
        int tyMin = (int) Math.floor((playheadMy - halfH) / TILE_SIZE);
        int tyMax = (int) Math.floor((playheadMy + halfH) / TILE_SIZE);

        for (int tx = txMin; tx <= txMax; tx++) {
            for (int ty = tyMin; ty <= tyMax; ty++) {
                TileFetcher fetcher = tileFetcher;
                // Key format is zoom_x_y, the same string used for the cache lookup and the
                // pending set.
                String key = TILE_ZOOM + "_" + tx + "_" + ty;
                Bitmap b = fetcher.tileCache.get(key);
                if (b == null) {
                    // 未缓存：若尚未排队则提交异步加载，本帧不画
                    boolean queued;
                    // The check and the add happen under one lock, so one key gets one queued task
                    // even if frames overlap with work on other threads.
                    synchronized (fetcher.pendingUrls) {
                        queued = fetcher.pendingUrls.contains(key);
                        if (!queued) {
                            fetcher.pendingUrls.add(key);
                        }
                    }
                    if (!queued) {
                        fetcher.executor.execute(new BackgroundTask(fetcher, tx, ty,
                                new CallbackTarget(this)));
                    }
                    continue;
                }
                // 瓦片 mercator 范围
                double mxL = tx * TILE_SIZE, mxR = (tx + 1) * TILE_SIZE;
                double myT = ty * TILE_SIZE, myB = (ty + 1) * TILE_SIZE;
                float sl = mxToView(mxL);
                float st = myToView(myT);
                float sr = mxToView(mxR);
                float sb = myToView(myB);
                canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                        new RectF(sl, st, sr, sb), tilePaint);
            }
        }
    }

    /** Tile result posted back by BackgroundTask (kind 1) for the MapView held in a CallbackTarget. */
    public static void onTileLoaded(MapView view, int tx, int ty, Bitmap b) {
        view.handleTileLoaded(TILE_ZOOM, tx, ty, b);
    }

    /** 瓦片加载完成回调——成功时刷新一帧。 */
    private void handleTileLoaded(int z, int tx, int ty, Bitmap b) {
        // The bitmap itself is not stored here; postInvalidate (usable from any thread) just asks
        // for a new frame, and drawTiles looks the key up in tileCache again.
        if (b == null) return;
        postInvalidate();
    }

    /**
     * Longitude maps linearly, e.g. lon 0 gives mx = 16777216, half the world width; latitude 0
     * gives log(0 + 1) = 0 and so my is also half, with northern latitudes giving smaller my.
     */
    private static double[] latLonToMercator(double lat, double lon) {
        double r = lat * Math.PI / 180.0;
        double mx = WEB_MERCATOR_MAX * (lon + 180.0) / 360.0;
        double my = WEB_MERCATOR_MAX * (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0;
        return new double[]{mx, my};
    }

    /**
     * Flat approximation around the centre: one degree of latitude is 111320 m and longitude
     * degrees shrink by cos(lat), so dy = 1113.2 m adds 0.01° of latitude.
     */
    private double[] metersToLatLon(float dx, float dy) {
        if (Double.isNaN(projLat)) return new double[]{Double.NaN, Double.NaN};
        double mPerLat = 111_320.0;
        double mPerLng = 111_320.0 * Math.cos(Math.toRadians(projLat));
        return new double[]{projLat + dy / mPerLat, projLon + dx / mPerLng};
    }

    private double[] metersToMercator(float dx, float dy) {
        double[] ll = metersToLatLon(dx, dy);
        // Without a centre every point collapses to (0, 0).
        if (Double.isNaN(ll[0])) return new double[]{0, 0};
        return latLonToMercator(ll[0], ll[1]);
    }

    /** Mercator → 视图 pixel
     *  以 playheadMx/playheadMy 为屏中心（水平居中，垂直方向占屏高 PLAYHEAD_SCREEN_Y_FRAC）。 */
    private float mxToView(double mx) {
        float centerX = viewW / 2.0f;
        return (float) (centerX + (mx - playheadMx) * mercatorToViewScale);
    }

    private float myToView(double my) {
        float centerY = viewH * PLAYHEAD_SCREEN_Y_FRAC;
        return (float) (centerY + (my - playheadMy) * mercatorToViewScale);
    }

    /** 重算 lap 的 mercator 轨迹点、播放头初始位置和 mercatorToViewScale。
     *  无投影中心时走 recomputeProjectionLinearFit()。 */
    private void recomputeProjection() {
        if (lap == null) return;
        if (viewW == 0 || viewH == 0) return; // 视图还没 layout，等下一次 onSizeChanged 触发
        int N = lap.size();
        if (Double.isNaN(projLat)) {
            recomputeProjectionLinearFit();
            return;
        }
        // 1) mercator 投影一次性转换轨迹点
        lapMx = new double[N];
        lapMy = new double[N];
        for (int i = 0; i < N; i++) {
            double[] m = metersToMercator(lap.xs[i], lap.ys[i]);
            lapMx[i] = m[0];
            lapMy[i] = m[1];
        }
        // 2) 视图短边（去掉内边距）显示 100 m
        double shortSideM = 100.0;
        // Example: 1080×1920 px at density 3 gives 1008 px; at latitude 0 one unit is about 1.1943
        // m, 100 m is about 83.7 units, so the scale is about 12.04 px per unit.
        double viewSize = Math.min(viewW, viewH) - 2 * padPx;
        double cosLat = Math.cos(Math.toRadians(projLat));
        // 该纬度下每个 mercator 单位对应的米数
        double metersPerMercAtLat = cosLat * 1.194328566968441;
        double shortSideMerc = shortSideM / metersPerMercAtLat;
        mercatorToViewScale = viewSize / shortSideMerc;

        // 3) 播放头放在 playheadDistM 处（换圈时 setLap 再放回第一个点；空圈得投影中心）
        float[] xy = new float[2];
        // Uses the stored distance rather than resetting, so resizing keeps the playhead where it
        // was.
        lap.xyAtDistance(playheadDistM, xy);
        double[] m = metersToMercator(xy[0], xy[1]);
        playheadMx = m[0];
        playheadMy = m[1];

        // 4) 分段颜色
        recomputeSegColors();
        
        Log.i(TAG, String.format("projection: lap %d pts, scale=%.3f, radius=%.0fm",
                N, mercatorToViewScale, FOLLOW_RADIUS_METERS));
    }

    /** 无投影中心时的回退：清空投影点，跟随模式关闭，只重算分段颜色。 */
    private void recomputeProjectionLinearFit() {
        int N = lap.size();
        lapMx = null;
        lapMy = null;
        float spanX = lap.xMax - lap.xMin;
        float spanY = lap.yMax - lap.yMin;
        // Clamping avoids division by zero when the lap is a single point or a straight line along
        // one axis.
        if (spanX < 0.001f) spanX = 0.001f;
        if (spanY < 0.001f) spanY = 0.001f;
        float scrW = viewW - 2 * padPx;
        float scrH = viewH - 2 * padPx;
        float ratio = Math.min(scrW / spanX, scrH / spanY);
        Log.w(TAG, "no projection center, follow mode disabled. fallback to fit (lapMx=null).");
        recomputeSegColors();
    }

    private void recomputeSegColors() {
        int N = lap.size();
        int nSeg = Math.max(0, N - 1);
        segColor = new int[nSeg];
        float vMin = lap.minSpeed;
        // The range is at least 1, so a lap with almost constant speed does not blow up the
        // fraction.
        float vRange = Math.max(1f, lap.maxSpeed - vMin);
        float[] hsv = new float[]{0f, 0.85f, 0.95f};
        for (int k = 0; k < nSeg; k++) {
            // Each segment takes the mean speed of its two end points; example: min 10, max 30,
            // ends 20 and 30 give 25, fraction 0.75, hue 90.
            float vMidAt = (lap.speeds[k] + lap.speeds[k + 1]) * 0.5f;
            float frac = (vMidAt - vMin) / vRange;
            if (frac < 0f) frac = 0f; else if (frac > 1f) frac = 1f;
            hsv[0] = 120f * frac;
            segColor[k] = Color.HSVToColor(hsv);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRect(0f, 0f, viewW, viewH, bgPaint);
        // Picks one of two hint strings by whether lapMx is null; a projected lap with fewer than
        // two points cannot form a segment.
        if (lap == null || lapMx == null || lapMx.length < 2) {
            canvas.drawText(lapMx == null ? "\u7b49\u5f85\u6570\u636e..." : "\u65e0\u8f68\u8ff9\u6570\u636e",
                    viewW / 2.0f, viewH / 2.0f, hintPaint);
            return;
        }
        drawTiles(canvas);

        // 分段轨迹线：两端都在视图同一侧之外的段不画
        for (int i = 0; i < lapMx.length - 1; i++) {
            float x0 = mxToView(lapMx[i]);
            float y0 = myToView(lapMy[i]);
            float x1 = mxToView(lapMx[i + 1]);
            float y1 = myToView(lapMy[i + 1]);
            // A segment is skipped only when both ends are beyond the same edge; one that crosses
            // the view diagonally is still drawn.
            if ((x0 < 0 && x1 < 0) || (x0 > viewW && x1 > viewW)
                    || (y0 < 0 && y1 < 0) || (y0 > viewH && y1 > viewH)) continue;
            linePaint.setColor(segColor[i]);
            canvas.drawLine(x0, y0, x1, y1, linePaint);
        }

        // 首尾距离小于 30 m 时补一段闭合线
        int last = lapMx.length - 1;
        if (last >= 1) {
            double dx = lapMx[0] - lapMx[last];
            double dy = lapMy[0] - lapMy[last];
            double dist = Math.sqrt(dy * dy + dx * dx);
            // Converts the mercator gap back to metres with the same per-unit factor used for the
            // scale, so the 30 m test is in real distance.
            double metersPerMerc = Math.cos(Math.toRadians(Double.isNaN(projLat) ? 0.0 : projLat)) * 1.194328566968441;
            if (metersPerMerc * dist < 30.0) {
                float x0 = mxToView(lapMx[0]);
                float y0 = myToView(lapMy[0]);
                float x1 = mxToView(lapMx[last]);
                float y1 = myToView(lapMy[last]);
                if (!((x0 < 0 && x1 < 0) || (x0 > viewW && x1 > viewW)
                        || (y0 < 0 && y1 < 0) || (y0 > viewH && y1 > viewH))) {
                    // The closing line uses the first segment's colour; the fallback cyan covers
                    // an empty colour array.
                    linePaint.setColor(segColor.length > 0 ? segColor[0] : 0xFF00D4FF);
                    canvas.drawLine(x1, y1, x0, y0, linePaint);
                }
            }
        }

        // 起始点
        float sx = mxToView(lapMx[0]);
        float sy = myToView(lapMy[0]);
        // A 20 px margin keeps the ring visible while its centre is slightly off-screen.
        if (sx > -20 && sx < viewW + 20 && sy > -20 && sy < viewH + 20) {
            canvas.drawCircle(sx, sy, getResources().getDisplayMetrics().density * 4f, headBorderPaint);
        }

        drawBubbles(canvas);

        // 播放头固定在视图中心
        float r = getResources().getDisplayMetrics().density * 7f;
        float cx = viewW / 2.0f;
        float cy = viewH * PLAYHEAD_SCREEN_Y_FRAC;
        canvas.drawCircle(cx, cy, r + 2f, headBorderPaint);
        canvas.drawCircle(cx, cy, r, headPaint);
    }

    /** 抬起手指时在全部轨迹点中找几何最近点；
     *  若距离超过容差（用户明显没点在轨迹上），不回调。 */
    @Override public boolean onTouchEvent(MotionEvent e) {
        // 只处理 UP，其余事件交给父类
        if (e.getActionMasked() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(e);
        }
        if (lap == null || lapMx == null || tapListener == null) {
            return super.onTouchEvent(e);
        }
        float tx = e.getX(), ty = e.getY();
        int bestI = -1;
        float bestD = Float.POSITIVE_INFINITY;
        for (int i = 0; i < lapMx.length; i++) {
            float vx = mxToView(lapMx[i]);
            float vy = myToView(lapMy[i]);
            float dx = vx - tx, dy = vy - ty;
            float d = dx * dx + dy * dy;
            if (d < bestD) { bestD = d; bestI = i; }
        }
        if (bestI < 0) return super.onTouchEvent(e);
        // 容差 40dp
        float maxTapPx = 40f * getResources().getDisplayMetrics().density;
        if (bestD > maxTapPx * maxTapPx) {
            Log.d(TAG, "tap missed (d=" + Math.sqrt(bestD) +" px, tol=" + maxTapPx + ")");
            return super.onTouchEvent(e);
        }
        // tsV is indexed like lapMx because both follow the lap's point order, so the nearest
        // index gives that point's video time.
        float tV = lap.tsV[bestI];
        Log.i(TAG, "tap idx=" + bestI + " → t_v=" + tV);
        tapListener.onSeek(tV);
        // Reports the handled tap as a click so accessibility and click handling see it.
        performClick();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewW = w;
        viewH = h;
        recomputeProjection();
    }

    /** 外部注入赛道——重算投影 + segColor，播放头回到起始点。 **/
    public void setLap(LapTrace l) {
        this.lap = l;
        recomputeProjection();
        if (l != null && l.size() > 0 && lapMx != null) {
            playheadMx = lapMx[0];
            playheadMy = lapMy[0];
            playheadDistM = 0;
        }
        invalidate();
    }

    public void setOnSeekListener(OnSeekListener l) {
        this.tapListener = l;
    }

    /** 播放头位置更新——t 经 lap.distanceAtT 换算为轨迹位置和 mercator 坐标，然后 invalidate。 */
    public void setPlayheadAtT(double tV) {
        if (lap == null || lapMx == null) return;
        playheadDistM = lap.distanceAtT(tV);
        float[] xy = new float[2];
        lap.xyAtDistance(playheadDistM, xy);
        double[] m = metersToMercator(xy[0], xy[1]);
        playheadMx = m[0];
        playheadMy = m[1];
        invalidate();
    }

    /** 外部注入投影中心经纬度 + 瓦片来源。 */
    public void setSatelliteContext(double centerLat, double centerLon,
                                    TileFetcher fetcher) {
        this.projLat = centerLat;
        this.projLon = centerLon;
        this.tileFetcher = fetcher;
        recomputeProjection();
        invalidate();
    }
}
