/*
 * Immutable value holding a sector id, its time text, a variant code and an optional float
 * progress. The five variant codes, 0 to 4, are defined as constants beside it.
 */
package cn.drasano.videooverlay;

/**
 * 扇区 pill 数据值对象。
 *
 * 五态：NONE / PURPLE / GREEN / YELLOW / CURRENT。
 */
final class SectorPill {
    /** 空 pill。 */
    static final int NONE = 0;
    /** 紫。 */
    static final int PURPLE = 1;
    /** 绿。 */
    static final int GREEN = 2;
    /** 黄。 */
    static final int YELLOW = 3;
    /** 当前。 */
    static final int CURRENT = 4;

    /** 扇区 id。 */
    final String id;
    /** 时间文字。 */
    final String timeText;
    /** 五态。 */
    final int variant;
    /** 进度值；未指定时为 NaN。 */
    final float flashProgress;

    /**
     * Without a progress argument, flashProgress is NaN; NaN never equals itself, so test it with
     * Float.isNaN.
     */
    public SectorPill(String id, String timeText, int variant) {
        this(id, timeText, variant, Float.NaN);
    }

    /**
     * variant is stored as given, so codes outside 0 to 4 pass through unchanged.
     */
    public SectorPill(String id, String timeText, int variant, float flashProgress) {
        this.id = id;
        this.timeText = timeText;
        this.variant = variant;
        this.flashProgress = flashProgress;
    }
}
