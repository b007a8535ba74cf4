package cn.drasano.karting;

/**
 * Mipmap resource IDs for the launcher icons, square and round.
 */
public final class R$mipmap {
    private R$mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;
}
