/*
 * Value object for one row of the lap history: the lap number, lap time in seconds, a row style
 * (NORMAL, GREEN, BEST or CURRENT) and one dot colour per sector.
 */
package cn.drasano.videooverlay;

/**
 * 单条历史圈行.
 */
final class LapRow {
    static final int NORMAL = 0;
    static final int GREEN = 1;
    static final int BEST = 2;
    static final int CURRENT = 3;

    /**
     * DOT_* values equal AnalysisData's SECTOR_NONE to SECTOR_YELLOW one for one, so results of
     * sectorDotColorForLap can be stored here without conversion.
     */
    static final int DOT_NONE = 0;
    static final int DOT_PURPLE = 1;
    static final int DOT_GREEN = 2;
    static final int DOT_YELLOW = 3;

    final int lapIdx;
    final double lapTimeS;
    final int variant;       // NORMAL/GREEN/BEST/CURRENT
    final int[] sectorColors;    // 各区间点颜色 (DOT_*)

    public LapRow(int lapIdx, double lapTimeS, int variant, int[] sectorColors) {
        this.lapIdx = lapIdx;
        this.lapTimeS = lapTimeS;
        this.variant = variant;
        // The array is stored as passed, not copied.
        this.sectorColors = sectorColors;
    }
}
