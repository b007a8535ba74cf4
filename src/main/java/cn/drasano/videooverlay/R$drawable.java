/*
 * Holds named int constants in a class that cannot be instantiated. The values rise with the
 * alphabetical field order but are not contiguous.
 */
package cn.drasano.videooverlay;

public final class R$drawable {
  private R$drawable() {
  }

  public static int bc_pip_dark = 2131230845;

  public static int bc_pip_red = 2131230846;

  public static int bg_btn_primary = 2131230847;

  public static int bg_corner_chip = 2131230848;

  public static int bg_dual_cmp_pick = 2131230849;

  public static int bg_lap_chip = 2131230850;

  public static int bg_lap_spinner = 2131230851;

  public static int bg_overlay_toggle_card = 2131230852;

  public static int bg_panel_card = 2131230853;

  public static int bg_play_pause_circle = 2131230854;

  public static int bg_play_pause_circle_small = 2131230855;

  public static int bg_theme_opt_sel = 2131230856;

  public static int bg_theme_popup = 2131230857;

  public static int bg_theme_selector = 2131230858;

  public static int bg_top_app_bar = 2131230859;

  /**
   * A gap separates the bg_ group from the ic_ group, so no value can be computed from a neighbour
   * by offset.
   */
  public static int ic_arrow_back = 2131230954;

  public static int ic_chevron_down = 2131230962;

  /**
   * The three theme_icon_ values are consecutive.
   */
  public static int theme_icon_broadcast = 2131231053;

  public static int theme_icon_cyberpunk = 2131231054;

  public static int theme_icon_vintage = 2131231055;
}
