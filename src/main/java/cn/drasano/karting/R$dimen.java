package cn.drasano.karting;

/**
 * Resource IDs for dimensions. Pass them to Resources to get sizes; the ints themselves are never
 * sizes.
 */
public final class R$dimen {
    private R$dimen() {}

    public static int native_topbar_height = 2131165992;
    public static int nav_height = 2131165993;
    public static int r_lg = 2131166009;
    public static int r_md = 2131166010;
    public static int r_pill = 2131166011;
    public static int r_sm = 2131166012;
    public static int r_xl = 2131166013;
    public static int r_xs = 2131166014;
    public static int radio_strip_min_h = 2131166015;
    /**
     * Names sort as strings, so s10 and s12 fall between s1 and s2 and take IDs in that order:
     * 2131166016, 2131166017, 2131166018, 2131166019.
     */
    public static int s1 = 2131166016;
    public static int s10 = 2131166017;
    public static int s12 = 2131166018;
    public static int s2 = 2131166019;
    public static int s3 = 2131166020;
    public static int s4 = 2131166021;
    public static int s5 = 2131166022;
    public static int s6 = 2131166023;
    public static int s8 = 2131166024;
    public static int stroke_1 = 2131166032;
    public static int stroke_1_5 = 2131166033;
    public static int stroke_2 = 2131166034;
    public static int stroke_3 = 2131166035;
    public static int stroke_4 = 2131166036;
    public static int topbar_height = 2131166045;
    public static int touch_chip = 2131166046;
    public static int touch_edge_safe = 2131166047;
    public static int touch_fab = 2131166048;
    public static int touch_min = 2131166049;
    public static int touch_outdoor = 2131166050;
    public static int type_body_cn = 2131166051;
    public static int type_caps_label = 2131166052;
    public static int type_data_mono = 2131166053;
    public static int type_data_mono_sm = 2131166054;
    public static int type_h_display = 2131166055;
    public static int type_h_section = 2131166056;
    public static int type_h_title = 2131166057;
    public static int type_hero_num = 2131166058;
    public static int type_hero_num_sm = 2131166059;
    public static int type_micro = 2131166060;
    public static int type_outdoor_body = 2131166061;
    public static int type_outdoor_hero = 2131166062;
    public static int video_overlay_panel_h = 2131166063;
    public static int video_overlay_status_h = 2131166064;
}
