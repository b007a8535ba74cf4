/*
 * Turns a lap-analysis JSON file into arrays of laps and sectors, where each sector carries its
 * per-lap times, and answers lookups over them. loadFromFile is the only way to build an instance:
 * it reads the whole file, fills every absent field with a default (mostly NaN, -1 or 0) and
 * passes the arrays to the private constructor. Lap queries match the stored 1-based lap number,
 * not the array position. Sector colour grading combines a per-lap delta with an optional
 * caller-supplied map of best times keyed by sector id.
 */
package cn.drasano.videooverlay;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线圈速分析数据 — 解析分析 JSON 文件。
 * 一次性 parse、持有内存索引, 渲染时只读取。
 */
final class AnalysisData {

    private static final String TAG = "AnalysisData";

    // ── 顶层字段 ──
    final LapInfo[] laps;
    final SectorInfo[] sectors;
    final double startFinishX;
    final double startFinishY;
    final int bestLapIdx;  // 最快圈在 laps 中的数组索引 (0-based)

    /** 最快圈 lap_index (1-based), 与 {@link #laps} 中 LapInfo.index 对齐. */
    public final int bestLapIndex1Based;

    /** 投影中心纬度. */
    public final double projLat;

    /** 投影中心经度. */
    public final double projLon;

    private AnalysisData(LapInfo[] laps, SectorInfo[] sectors,
                         double sfX, double sfY, int bestIdx,
                         double projLat, double projLon) {
        this.laps = laps;
        this.sectors = sectors;
        this.startFinishX = sfX;
        this.startFinishY = sfY;
        this.bestLapIdx = bestIdx;
        // Turns the array position into the lap's own number, e.g. bestIdx 2 with laps numbered
        // 1,2,3 gives laps[2].index = 3. A negative or too-large position gives -1, and so does
        // the -1 default used when best_lap_idx is absent.
        this.bestLapIndex1Based = (bestIdx >= 0 && bestIdx < laps.length) ? laps[bestIdx].index : -1;
        this.projLat = projLat;
        this.projLon = projLon;
    }

    // ─────── 数据结构 ───────

    /** 单圈概要。 */
    public static final class LapInfo {
        final int index;      // 1-based
        /**
         * Timestamps in seconds from start_t_s and end_t_s; both are 0.0 when the key is absent,
         * as is lapTimeS.
         */
        final double startTS;
        final double endTS;
        final double lapTimeS;
        /**
         * False when is_valid is missing, so a lap is treated as invalid unless the file says
         * otherwise.
         */
        final boolean isValid;
        final String phase;

        public LapInfo(int index, double startTS, double endTS, double lapTimeS,
                boolean isValid, String phase) {
            this.index = index;
            this.startTS = startTS;
            this.endTS = endTS;
            this.lapTimeS = lapTimeS;
            this.isValid = isValid;
            this.phase = phase;
        }
    }

    /** 区间定义 + 所有圈的用时. */
    public static final class SectorInfo {
        final String id;            // "S1" 等
        /**
         * NaN when boundary_end_xy is missing or has fewer than two elements.
         */
        final double boundaryEndX;
        final double boundaryEndY;
        final double bestTimeS;     // 全部圈中最快
        /**
         * -1 when best_lap is missing or an explicit JSON null.
         */
        final int bestLap;          // 1-based
        final double toPct;         // 累计比例 0..1
        /**
         * One entry per element of per_lap_all, kept in file order; findSectorLap searches it by
         * lap number, not by position.
         */
        final SectorPerLap[] perLapAll;

        public SectorInfo(String id, double boundaryEndX, double boundaryEndY,
                double bestTimeS, int bestLap, double toPct,
                SectorPerLap[] perLapAll) {
            this.id = id;
            this.boundaryEndX = boundaryEndX;
            this.boundaryEndY = boundaryEndY;
            this.bestTimeS = bestTimeS;
            this.bestLap = bestLap;
            this.toPct = toPct;
            this.perLapAll = perLapAll;
        }
    }

    /** 单区间单圈的实测 + delta. */
    public static final class SectorPerLap {
        final int lap;              // 1-based lap 编号
        /**
         * NaN when time_s is absent, which keeps the lap from being graded PURPLE.
         */
        final double timeS;
        final double deltaToBestS;  // 0 = 该区间最快

        public SectorPerLap(int lap, double timeS, double deltaToBestS) {
            this.lap = lap;
            this.timeS = timeS;
            this.deltaToBestS = deltaToBestS;
        }
    }

    // ─────── 文件解析 ───────

    /**
     * 从本地文件 URI 解析: 用 {@link Uri#parse(String)} 取 path 再拼 File。
     */
    public static AnalysisData loadFromFile(String fileUri) throws IOException, JSONException {
        Uri u = Uri.parse(fileUri);
        String path = u.getPath();
        if (path == null) throw new IllegalArgumentException("URI 无 path: " + fileUri);
        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("文件不存在: " + path);
        }
        // Presized to the file's byte length, which for UTF-8 is at least the number of chars
        // read, so the builder normally does not grow.
        StringBuilder sb = new StringBuilder((int) file.length());
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
        }

        // The whole text is parsed at once, so malformed JSON throws JSONException before any
        // field is read and no partial object is returned.
        JSONObject root = new JSONObject(sb.toString());

        // start_finish_xy
        JSONArray sfArr = root.optJSONArray("start_finish_xy");
        // Both coordinates need an array of at least two elements; otherwise both become NaN, e.g.
        // [12.5] yields (NaN, NaN).
        double sfX = (sfArr != null && sfArr.length() >= 2) ? sfArr.optDouble(0, Double.NaN) : Double.NaN;
        double sfY = (sfArr != null && sfArr.length() >= 2) ? sfArr.optDouble(1, Double.NaN) : Double.NaN;

        // session (projection center lat/lon)
        double projLat = Double.NaN;
        double projLon = Double.NaN;
        // The projection centre stays (NaN, NaN) unless session.projection_center_latlon has at
        // least two entries; element 0 is read as latitude and element 1 as longitude.
        JSONObject session = root.optJSONObject("session");
        if (session != null) {
            JSONArray centerArr = session.optJSONArray("projection_center_latlon");
            if (centerArr != null && centerArr.length() >= 2) {
                projLat = centerArr.optDouble(0, Double.NaN);
                projLon = centerArr.optDouble(1, Double.NaN);
            }
        }

        // best_lap_idx
        int bestIdx = root.optInt("best_lap_idx", -1);

        // laps
        JSONArray lapsArr = root.optJSONArray("laps");
        // Sized from the JSON array so lapsOut[i] matches laps[i]. A missing laps key gives an
        // empty array, which also makes bestLapIndex1Based -1.
        LapInfo[] lapsOut = new LapInfo[lapsArr == null ? 0 : lapsArr.length()];
        if (lapsArr != null) {
            for (int i = 0; i < lapsArr.length(); i++) {
                // getJSONObject throws JSONException for a non-object element, which aborts the
                // whole load. A lap without an index gets its 1-based position, e.g. element 0
                // becomes lap 1.
                JSONObject o = lapsArr.getJSONObject(i);
                lapsOut[i] = new LapInfo(
                        o.optInt("index", i + 1),
                        o.optDouble("start_t_s", 0.0),
                        o.optDouble("end_t_s", 0.0),
                        o.optDouble("lap_time_s", 0.0),
                        o.optBoolean("is_valid", false),
                        o.optString("phase", "unknown"));
            }
        }

        // sectors
        JSONArray sectorsArr = root.optJSONArray("sectors");
        SectorInfo[] sectorsOut = new SectorInfo[sectorsArr == null ? 0 : sectorsArr.length()];
        if (sectorsArr != null) {
            for (int i = 0; i < sectorsArr.length(); i++) {
                JSONObject o = sectorsArr.getJSONObject(i);
                // Boundary coordinates follow the same at-least-two-elements rule as
                // start_finish_xy.
                JSONArray b = o.optJSONArray("boundary_end_xy");
                double bx = (b != null && b.length() >= 2) ? b.optDouble(0, Double.NaN) : Double.NaN;
                double by = (b != null && b.length() >= 2) ? b.optDouble(1, Double.NaN) : Double.NaN;
                JSONArray arr = o.optJSONArray("per_lap_all");
                SectorPerLap[] perLap = new SectorPerLap[arr == null ? 0 : arr.length()];
                if (arr != null) {
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject p = arr.getJSONObject(j);
                        // An explicit JSON null for delta_to_best_s is mapped to NaN, the same
                        // value as a missing key. classifySectorPerf treats both as unknown, so
                        // such an entry can never be graded GREEN.
                        perLap[j] = new SectorPerLap(
                                p.optInt("lap", -1),
                                p.optDouble("time_s", Double.NaN),
                                p.has("delta_to_best_s") && !p.isNull("delta_to_best_s")
                                        ? p.optDouble("delta_to_best_s", Double.NaN) : Double.NaN);
                    }
                }
                // A sector without an id gets one from its position, e.g. the third entry becomes
                // "S3". These ids are the keys that sectorDotColorForLap looks up in
                // sectorBestMap. A missing to_pct defaults to 1.0.
                sectorsOut[i] = new SectorInfo(
                        o.optString("id", "S" + (i + 1)),
                        bx, by,
                        o.optDouble("best_time_s", Double.NaN),
                        o.has("best_lap") && !o.isNull("best_lap")
                                ? o.optInt("best_lap", -1) : -1,
                        o.optDouble("to_pct", 1.0),
                        perLap);
            }
        }

        Log.i(TAG, "loaded analysis: " + lapsOut.length + " laps, "
                + sectorsOut.length + " sectors, best=" + bestIdx
                + " sf=(" + sfX + "," + sfY + ") proj=(" + projLat + "," + projLon + ")");
        return new AnalysisData(lapsOut, sectorsOut, sfX, sfY, bestIdx, projLat, projLon);
    }

    // ─────── 查询 ───────

    /** 按 lap_index 查找; 未命中返回 null. */
    public LapInfo findLap(int lapIdx1Based) {
        // Linear scan on each lap's stored index, so gaps or reordering in the file don't matter.
        // If two laps share an index, the first in file order wins.
        for (LapInfo l : laps) {
            if (l.index == lapIdx1Based) return l;
        }
        return null;
    }

    /** 查询某圈某区间的 SectorPerLap (sector 按索引 0-based). */
    public SectorPerLap findSectorLap(int sectorIdx, int lapIdx1Based) {
        // An out-of-range sector index returns null instead of throwing. Within the sector, the
        // first per-lap entry with the requested lap number is returned.
        if (sectorIdx < 0 || sectorIdx >= sectors.length) return null;
        for (SectorPerLap sp : sectors[sectorIdx].perLapAll) {
            if (sp.lap == lapIdx1Based) return sp;
        }
        return null;
    }

    // ─────── 颜色分级 ───────

    /** 区间颜色分类常量. */
    static final int SECTOR_NONE = 0;
    static final int SECTOR_PURPLE = 1;
    static final int SECTOR_GREEN = 2;
    static final int SECTOR_YELLOW = 3;

    /**
     * 给定某圈某区间的 timeS, 判定颜色档位 (PURPLE/GREEN/YELLOW).
     *
     * @param sectorBestS 该区间全 lap 最快 (null 时退化为 GREEN/YELLOW 二档)
     */
    public static int classifySectorPerf(double timeS, double deltaToBestS, Double sectorBestS) {
        // PURPLE needs both a known sector best and a real time. The 0.005 s margin absorbs
        // rounding, e.g. best 30.120 with time 30.124 is purple, while 30.126 is not.
        if (sectorBestS != null && !Double.isNaN(timeS)) {
            if (timeS <= sectorBestS + 0.005) return SECTOR_PURPLE;
        }
        // Otherwise the delta decides: 0.28 s gives GREEN, 0.30 s or more gives YELLOW, and a NaN
        // delta always falls through to YELLOW.
        if (!Double.isNaN(deltaToBestS) && deltaToBestS < 0.3) return SECTOR_GREEN;
        return SECTOR_YELLOW;
    }

    /** 计算某圈某区间的颜色档位 (0-based sectorIdx, 1-based lapIdx). */
    public int sectorDotColorForLap(int sectorIdx, int lap1Based,
                                    Map<String, Double> sectorBestMap) {
        // No entry for that lap in the sector, or a bad sector index, yields SECTOR_NONE, which
        // differs from every graded result.
        SectorPerLap sp = findSectorLap(sectorIdx, lap1Based);
        if (sp == null) return SECTOR_NONE;
        String sid = sectors[sectorIdx].id;
        // With no map, or no entry for this sector id, sb is null, and the lap can only be graded
        // GREEN or YELLOW.
        Double sb = sectorBestMap != null ? sectorBestMap.get(sid) : null;
        int c = classifySectorPerf(sp.timeS, sp.deltaToBestS, sb);
        // Maps the numeric result back to the named constants, whose values are 1, 2 and 3; any
        // other value returns SECTOR_NONE.
        switch (c) {
            case 1: return SECTOR_PURPLE;
            case 2: return SECTOR_GREEN;
            case 3: return SECTOR_YELLOW;
        }
        return SECTOR_NONE;
    }
}
