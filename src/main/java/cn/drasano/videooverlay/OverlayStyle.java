/*
 * Lists the three overlay look choices as enum constants.
 */
package cn.drasano.videooverlay;

public enum OverlayStyle {
    BROADCAST, CYBERPUNK, VINTAGE
}
