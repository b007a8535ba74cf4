/*
 * Holds a theme with the name, description and icon number that go with it; all four fields are
 * final, so a row never changes once built.
 */
package cn.drasano.videooverlay;

/** One row of the overlay theme popup. */
public final class ReviewMenuItem {
    public final OverlayStyle theme;
    public final String name;
    public final String description;
    public final int iconRes;

    public ReviewMenuItem(OverlayStyle theme, String name, String description, int iconRes) {
        this.theme = theme;
        this.name = name;
        this.description = description;
        this.iconRes = iconRes;
    }
}
