package cn.drasano.karting;

/**
 * Resource IDs for colours, not colour values. The fields are static but not final, so callers
 * read the current value at run time rather than an inlined constant, and any code can reassign
 * them.
 */
public final class R$color {
    private R$color() {}

    /**
     * Within this class the IDs rise in name order, with gaps. For example, brand_yellow_a14 is
     * 2131099701 and colorAccent is 2131099716.
     */
    public static int bg_border = 2131099681;
    public static int bg_card = 2131099682;
    public static int bg_deep = 2131099683;
    public static int bg_elevated = 2131099684;
    public static int bg_line = 2131099685;
    public static int brand_cyan = 2131099686;
    public static int brand_cyan_a14 = 2131099687;
    public static int brand_cyan_a55 = 2131099688;
    public static int brand_green = 2131099689;
    public static int brand_green_a14 = 2131099690;
    public static int brand_orange = 2131099691;
    public static int brand_orange_a14 = 2131099692;
    public static int brand_orange_a55 = 2131099693;
    public static int brand_pink = 2131099694;
    public static int brand_purple = 2131099695;
    public static int brand_purple_a14 = 2131099696;
    public static int brand_red = 2131099697;
    public static int brand_red_a14 = 2131099698;
    public static int brand_red_a55 = 2131099699;
    public static int brand_yellow = 2131099700;
    public static int brand_yellow_a14 = 2131099701;
    public static int colorAccent = 2131099716;
    public static int colorBackground = 2131099717;
    public static int colorOnBackground = 2131099718;
    public static int colorOnPrimary = 2131099719;
    public static int colorOnSurface = 2131099720;
    public static int colorOutline = 2131099721;
    public static int colorPrimary = 2131099722;
    public static int colorPrimaryDark = 2131099723;
    public static int colorSurface = 2131099724;
    public static int colorSurfaceVariant = 2131099725;
    public static int ic_launcher_background_color = 2131099782;
    public static int notification_accent = 2131100434;
    public static int outdoor_bg = 2131100438;
    public static int outdoor_text = 2131100439;
    public static int overlay_panel_bg = 2131100440;
    public static int overlay_panel_border = 2131100441;
    public static int splash_bg = 2131100456;
    public static int text_dim = 2131100463;
    public static int text_faint = 2131100464;
    public static int text_mid = 2131100465;
    public static int text_primary = 2131100466;
}
