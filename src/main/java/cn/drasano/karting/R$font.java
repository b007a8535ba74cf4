package cn.drasano.karting;

/**
 * Font resource IDs. Each is an int handle resolved through Resources, not a Typeface.
 */
public final class R$font {
    private R$font() {}

    public static int jetbrains_mono_500 = 2131296256;
    public static int jetbrains_mono_700 = 2131296257;
    public static int jetbrains_mono_family = 2131296258;
    public static int noto_sans_sc_400 = 2131296259;
    public static int noto_sans_sc_family = 2131296260;
    public static int rajdhani_500 = 2131296265;
    public static int rajdhani_700 = 2131296266;
    public static int rajdhani_family = 2131296267;
    public static int russo_one = 2131296270;
    public static int russo_one_family = 2131296271;
}
