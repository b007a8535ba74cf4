/*
 * Holds the title, subtitle, one of the four colour variants and the remaining-progress fraction
 * for the central banner. The constructor clamps the fraction, e.g. 1.4 becomes 1 and -0.2 becomes
 * 0, while NaN passes through unchanged.
 */
package cn.drasano.videooverlay;

/**
 * 中央 banner 状态 (4 种变体).
 */
final class BannerState {
    static final int PURPLE = 0;
    static final int GREEN = 1;
    static final int RED = 2;
    static final int ORANGE = 3;

    final String title;
    final String sub;
    final int variant;
    final float progressRemaining;  // 0..1

    public BannerState(String title, String sub, int variant, float progressRemaining) {
        this.title = title;
        this.sub = sub;
        this.variant = variant;
        this.progressRemaining = Math.max(0f, Math.min(1f, progressRemaining));
    }
}
