/*
 * Holds minimap drawing data in a canvas space centred on (100, 100): track and best-lap
 * polylines, a start/finish point and sector markers. fromOverlayEvents fits all GPS points into
 * that space and keeps the projection parameters on the result. projectXY reuses those parameters
 * to map raw coordinates onto the same canvas. withAnalysisAnnotations uses projectXY to add
 * start/finish and sector positions from analysis results. makeFakeOval and queryYouAt supply a
 * fixed elliptical demo track and a looping position on it.
 */
package cn.drasano.videooverlay;

import java.util.ArrayList;

/**
 * 视频叠加层使用的赛道映射数据。坐标为以 (100, 100) 为中心的画布空间。
 */
final class MiniMapData {

    // Pre-computed projection params (persisted so withAnalysisAnnotations can reuse)
    float projScale, projMx, projMy, projCx, projCy;
    /**
     * Set only by fromOverlayEvents and withAnalysisAnnotations; objects from the constructor or
     * makeFakeOval keep it false, so projectXY returns null for them.
     */
    boolean hasProj = false;

    /** 赛道轮廓折线段端点 [x1,y1, x2,y2, ...] （屏幕坐标） */
    final float[] trackXY;
    /** 最佳圈折线段端点 */
    final float[] bestXY;
    /** 起点/终点位置 */
    final float startFinishX, startFinishY;
    /** 分段标记位置 [x1,y1, x2,y2] */
    final float[] sectorXY;
    /** 分段文字（"S1"/"S2"/...） */
    final String[] sectorLabels;

    /**
     * Projection fields keep their defaults here; factories that project must set them and hasProj
     * afterwards.
     */
    public MiniMapData(float[] trackXY, float[] bestXY,
                       float startFinishX, float startFinishY,
                       float[] sectorXY, String[] sectorLabels) {
        this.trackXY = trackXY;
        this.bestXY = bestXY;
        this.startFinishX = startFinishX;
        this.startFinishY = startFinishY;
        this.sectorXY = sectorXY;
        this.sectorLabels = sectorLabels;
    }

    /**
     * 画个抽象椭圆（演示用数据）。
     */
    public static MiniMapData makeFakeOval() {
        // 60 points on an 80×50 ellipse around (100, 100); the best line uses a slightly smaller
        // 76×47 ellipse inside it.
        int seg = 60;
        float[] track = new float[seg * 2];
        float[] best = new float[seg * 2];
        for (int i = 0; i < seg; i++) {
            double ang = -2 * Math.PI * i / seg;
            float tx = (float) (100 + 80 * Math.cos(ang));
            float ty = (float) (100 + 50 * Math.sin(ang));
            track[i * 2] = tx;
            track[i * 2 + 1] = ty;
            best[i * 2] = (float) (100 + 76 * Math.cos(ang));
            best[i * 2 + 1] = (float) (100 + 47 * Math.sin(ang));
        }

        // Sector markers sit on the outer ellipse at −120° and −240°, splitting it into thirds
        // together with the start point.
        double sAng = -Math.toRadians(120);
        double fAng = -Math.toRadians(240);
        // (180, 100) is the ellipse point at angle 0, where the track loop starts.
        float startFinishX = 180f;
        float startFinishY = 100f;
        float[] sectorXY = {
                (float) (100 + 80 * Math.cos(sAng)),
                (float) (100 + 50 * Math.sin(sAng)),
                (float) (100 + 80 * Math.cos(fAng)),
                (float) (100 + 50 * Math.sin(fAng)),
        };
        String[] labels = {"S1", "S2"};
        return new MiniMapData(track, best, startFinishX, startFinishY, sectorXY, labels);
    }

    /**
     * 从 overlay 的 GPS 事件流生成轨迹。
     *
     * <p>所有有效点的 bbox 等比映射进以 (100, 100) 为中心、长边 180 的区域：
     * <ul>
     *   <li>trackXY：每 3 个事件取 1 个点。
     *   <li>bestXY：times 落在最佳圈时间窗口内的点（少于 2 个点时为 null）。
     * </ul>
     *
     * <p>overlay 为 null、没有事件或有效点少于 2 个时返回 null。
     */
    public static MiniMapData fromOverlayEvents(OverlayTimeline overlay) {
        if (overlay == null) return null;
        // 最佳圈时间窗口，直接与 overlay.times 比较
        float lapEndT = overlay.bestLapEnd;
        // These bounds are compared with times directly, with no sync offset applied.
        float lapStartT = overlay.bestLapStart;
        float[] rawY = overlay.curY;
        double[] times = overlay.times;
        float[] rawX = overlay.curX;
        if (times.length == 0) return null;

        // 全部 GPS 坐标 bbox
        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        int validCount = 0;
        for (int i = 0; i < times.length; i++) {
            // Only x is checked for NaN; a point is counted as valid when its x is a number.
            if (Float.isNaN(rawX[i])) continue;
            minX = Math.min(minX, rawX[i]);
            maxX = Math.max(maxX, rawX[i]);
            minY = Math.min(minY, rawY[i]);
            maxY = Math.max(maxY, rawY[i]);
            validCount++;
        }
        if (validCount < 2) return null;

        // 等比把 bbox 映射进以 (100, 100) 为中心、长边 180 的区域
        float areaSize = 180f;
        // The smaller ratio keeps the aspect ratio, e.g. a 900×300 m box gives min(0.2, 0.6) =
        // 0.2, so the long side spans 180 units (10 to 190). The floor of 1 avoids dividing by
        // zero when all points share one coordinate.
        float scale = Math.min(areaSize / Math.max(maxX - minX, 1f),
                               areaSize / Math.max(maxY - minY, 1f));
        float cx = (minX + maxX) / 2f;
        float cy = (minY + maxY) / 2f;
        float projCx = 100f;
        float projCy = 100f;

        // ── track polyline（全程）──
        ArrayList<Float> tl = new ArrayList<>(validCount / 3 + 1);
        // Decimation is by event index, so an invalid event at a multiple of 3 is dropped and not
        // replaced by a neighbour.
        for (int i = 0; i < times.length; i += 3) { // 抽取：每 3 个点算 1 个
            if (Float.isNaN(rawX[i])) continue;
            float sx = (rawX[i] - cx) * scale + projCx;
            // Canvas y grows downward, so raw y is subtracted to keep north-up orientation.
            float sy = projCy - (rawY[i] - cy) * scale; // Y 轴翻转
            tl.add(sx);
            tl.add(sy);
        }
        float[] track = new float[tl.size()];
        for (int i = 0; i < tl.size(); i++) track[i] = tl.get(i);

        // ── best lap polyline（时间窗口过滤）──
        float[] best;
        if (!Float.isNaN(lapStartT) && !Float.isNaN(lapEndT)) {
            ArrayList<Float> bl = new ArrayList<>();
            for (int i = 0; i < times.length; i++) {
                if (Float.isNaN(rawX[i])) continue;
                if (times[i] < lapStartT || times[i] > lapEndT) continue;
                float sx = (rawX[i] - cx) * scale + projCx;
                float sy = projCy - (rawY[i] - cy) * scale;
                bl.add(sx);
                bl.add(sy);
            }
            float[] arr = new float[bl.size()];
            for (int i = 0; i < bl.size(); i++) arr[i] = bl.get(i);
            // 少于 2 个点时不画
            best = arr.length >= 4 ? arr : null;
        } else {
            best = null;
        }

        // (-1, -1) and null sectors mean no start/finish or sector markers until
        // withAnalysisAnnotations adds them.
        MiniMapData result = new MiniMapData(track, best, -1f, -1f, null, null);
        // Stores the transform so projectXY maps later points exactly like the track points.
        result.projScale = scale; result.projMx = cx; result.projMy = cy;
        result.projCx = projCx; result.projCy = projCy; result.hasProj = true;
        return result;
    }

    // ── 演示用当前位置（屏幕坐标），按 videoT 在椭圆上循环 ──
    public static float[] queryYouAt(double videoT) {
        // 用圈时间循环（30 秒/圈）
        double lapT = (videoT % 30.0) / 30.0;
        double ang = -2 * Math.PI * lapT;
        return new float[]{
                (float) (100 + 80 * Math.cos(ang)),
                (float) (100 + 50 * Math.sin(ang)),
        };
    }

    /**
     * 把 raw GPS (x, y) 投影到 trackXY 的坐标空间，用和 trackXY 相同的变换。
     * 用于: 起点 / 分段标记叠加。未初始化时返回 null。
     */
    public float[] projectXY(float rx, float ry) {
        if (!hasProj) return null;
        // Example: with scale 0.2, a raw x 100 m east of the box centre maps to 100 + 20 = 120.
        float x = (rx - projMx) * projScale + projCx;
        float y = projCy - (ry - projMy) * projScale;
        return new float[] { x, y };
    }

    /**
     * 返回一个叠加了 SDK 分析结果（起点 / 分段）的新 MiniMapData。
     * 起点坐标缺失（NaN）时起点为 (-1, -1)；任一分段边界缺失时不带分段标记。
     */
    public MiniMapData withAnalysisAnnotations(AnalysisData analysis) {
        // Without analysis or a projection, the same instance is returned unchanged.
        if (analysis == null || !hasProj) return this;

        float sfx = -1, sfy = -1;
        // Only startFinishX is tested; its NaN state decides whether the start point is projected.
        if (!Double.isNaN(analysis.startFinishX)) {
            float[] proj = projectXY((float) analysis.startFinishX, (float) analysis.startFinishY);
            sfx = proj[0]; sfy = proj[1];
        }
        float[] sectorXY = null;
        String[] labels = null;
        // One marker per sector boundary except the last sector's, e.g. 3 sectors give 2 markers
        // labelled with the first two ids.
        int count = Math.max(0, analysis.sectors.length - 1);
        if (count > 0) {
            sectorXY = new float[count * 2];
            labels = new String[count];
        }
        for (int i = 0; i < count; i++) {
            AnalysisData.SectorInfo s = analysis.sectors[i];
            // A single missing boundary drops all sector markers, not just that one.
            if (Double.isNaN(s.boundaryEndX)) {
                sectorXY = null;
                labels = null;
                break;
            }
            float[] proj = projectXY((float) s.boundaryEndX, (float) s.boundaryEndY);
            sectorXY[i * 2] = proj[0];
            sectorXY[i * 2 + 1] = proj[1];
            labels[i] = s.id;
        }
        // The new object shares the track and best-lap arrays with this one and copies the
        // projection so it can be annotated again.
        MiniMapData nd = new MiniMapData(trackXY, bestXY, sfx, sfy, sectorXY, labels);
        nd.projScale = projScale; nd.projMx = projMx; nd.projMy = projMy;
        nd.projCx = projCx; nd.projCy = projCy; nd.hasProj = true;
        return nd;
    }
}
