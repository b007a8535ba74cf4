package cn.drasano.karting;

/**
 * Drawable resource IDs, resolved through Resources rather than used as numbers.
 */
public final class R$drawable {
    private R$drawable() {}

    public static int ic_launcher_background = 2131230966;
    public static int ic_launcher_foreground = 2131230967;
    public static int ic_launcher_monochrome = 2131230968;
    public static int ic_notification = 2131230976;
    public static int splash = 2131231051;
}
