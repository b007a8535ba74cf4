package cn.drasano.karting;

/**
 * String resource IDs. Resolve them with getString to get the text.
 */
public final class R$string {
    private R$string() {}

    public static int app_name = 2131886108;
    public static int custom_url_scheme = 2131886141;
    public static int package_name = 2131886307;
    public static int title_activity_main = 2131886320;
}
