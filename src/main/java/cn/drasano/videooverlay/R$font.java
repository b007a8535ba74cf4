/*
 * Holds named int constants with a private constructor; the values ascend in field order, with
 * gaps between some entries.
 */
package cn.drasano.videooverlay;

public final class R$font {
  private R$font() {
  }

  public static int noto_sans_sc_400 = 2131296259;

  public static int orbitron_black = 2131296261;

  public static int oswald_500 = 2131296262;

  public static int oswald_600 = 2131296263;

  public static int oswald_700 = 2131296264;

  public static int roboto_mono_500 = 2131296269;

  public static int russo_one = 2131296270;
}
