/*
 * Lookup table from each NoGpsAligner.Status ordinal to a fixed case number, OK as 1 through
 * AMBIGUOUS as 6, built once when the class loads.
 */
package cn.drasano.videooverlay;

import cn.drasano.videooverlay.match.NoGpsAligner;

/**
 * NoGpsAligner.Status 到 switch 序号的映射表.
 */
public abstract class AlignStatusMap {
    public static final int[] $SwitchMap$cn$hao456$videooverlay$match$NoGpsAligner$Status;

    static {
        // Sized to the enum so every ordinal has a slot; a status not assigned below keeps 0.
        int[] arr = new int[NoGpsAligner.Status.values().length];
        $SwitchMap$cn$hao456$videooverlay$match$NoGpsAligner$Status = arr;
        // A NoSuchFieldError for a constant absent at run time is swallowed, leaving that slot at
        // 0 while the remaining entries are still filled.
        try {
            arr[NoGpsAligner.Status.OK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[NoGpsAligner.Status.NEED_MORE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[NoGpsAligner.Status.BAD_INPUT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[NoGpsAligner.Status.NO_MATCH.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[NoGpsAligner.Status.NO_PASS.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            arr[NoGpsAligner.Status.AMBIGUOUS.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
