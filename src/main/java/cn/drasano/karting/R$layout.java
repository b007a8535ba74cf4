package cn.drasano.karting;

/**
 * Layout resource ID, passed to setContentView or an inflater.
 */
public final class R$layout {
    private R$layout() {}

    public static int activity_main = 2131558429;
}
