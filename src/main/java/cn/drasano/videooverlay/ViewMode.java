/*
 * Lists the three layouts; DUAL_VIDEO makes the spinner ignore selections.
 */
package cn.drasano.videooverlay;

public enum ViewMode {
    TWO_VIEW,
    THREE_VIEW,
    DUAL_VIDEO,
}
