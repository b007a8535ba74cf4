/*
 * Holds named int constants as public static fields. The private constructor stops instantiation,
 * and because the fields are not final, their values are read at run time rather than inlined.
 */
package cn.drasano.videooverlay;

public final class R$color {
  private R$color() {
  }

  /**
   * Names with an a-number suffix, such as brand_cyan_a14, are separate constants with their own
   * values.
   */
  public static int brand_cyan = 2131099686;

  public static int brand_cyan_a14 = 2131099687;

  public static int brand_green = 2131099689;

  public static int brand_orange = 2131099691;

  public static int brand_pink = 2131099694;

  public static int brand_purple = 2131099695;

  public static int brand_purple_a14 = 2131099696;

  public static int brand_red = 2131099697;

  public static int brand_red_a14 = 2131099698;

  public static int brand_red_a55 = 2131099699;

  public static int brand_yellow = 2131099700;

  public static int bg_border = 2131099681;

  public static int bg_card = 2131099682;

  public static int bg_deep = 2131099683;

  public static int bg_elevated = 2131099684;

  public static int bg_line = 2131099685;

  public static int text_dim = 2131100463;

  public static int text_faint = 2131100464;

  public static int text_mid = 2131100465;

  public static int text_primary = 2131100466;
}
