/*
 * Holds named int constants in a class with a private constructor, grouped by the name prefixes
 * ar_, chart_, exo_, nav_, va_ and vr_. The values ascend in alphabetical field order with gaps
 * between groups, so each one is read by name.
 */
package cn.drasano.videooverlay;

public final class R$string {
  private R$string() {
  }

  /**
   * The ar_ names form a consecutive run from 2131886110 to 2131886121.
   */
  public static int ar_dual_cmp_pick = 2131886110;

  public static int ar_dual_ref_dash = 2131886111;

  public static int ar_empty_subtitle = 2131886112;

  public static int ar_load_video = 2131886113;

  public static int ar_no_video_coverage = 2131886114;

  public static int ar_pick_lap = 2131886115;

  public static int ar_pick_video_file = 2131886116;

  public static int ar_sector_label = 2131886117;

  public static int ar_title = 2131886118;

  public static int ar_view_dual = 2131886119;

  public static int ar_view_dual_video = 2131886120;

  public static int ar_view_triple = 2131886121;

  /**
   * chart_cmp and chart_ref are adjacent values, separated by a gap from the ar_ run.
   */
  public static int chart_cmp = 2131886138;

  public static int chart_ref = 2131886139;

  /**
   * exo_play_pause_desc and nav_back each stand alone, with wide gaps on both sides.
   */
  public static int exo_play_pause_desc = 2131886180;

  public static int nav_back = 2131886305;

  /**
   * The sixteen va_ names take consecutive values, and the vr_ names continue the same run without
   * a gap through vr_title at 2131886362.
   */
  public static int va_align_btn = 2131886321;

  public static int va_align_success = 2131886322;

  public static int va_back_to_mark = 2131886323;

  public static int va_frame_next = 2131886324;

  public static int va_frame_prev = 2131886325;

  public static int va_mark_btn = 2131886326;

  public static int va_mark_pass_p = 2131886327;

  public static int va_nudge_hint = 2131886328;

  public static int va_nudge_label = 2131886329;

  public static int va_offset_default = 2131886330;

  public static int va_perfect_btn = 2131886331;

  public static int va_progress_default = 2131886332;

  public static int va_step1_hint = 2131886333;

  public static int va_title = 2131886334;

  public static int va_title_nudge = 2131886335;

  public static int va_track_pick_hint = 2131886336;

  public static int vr_duck_video = 2131886337;

  public static int vr_empty_subtitle = 2131886338;

  public static int vr_empty_title = 2131886339;

  /**
   * The six vr_export_ names sit together in consecutive order, from footnote through trim_range.
   */
  public static int vr_export_footnote = 2131886340;

  public static int vr_export_open = 2131886341;

  public static int vr_export_pick_laps = 2131886342;

  public static int vr_export_select_all = 2131886343;

  public static int vr_export_share = 2131886344;

  public static int vr_export_start = 2131886345;

  public static int vr_export_trim_range = 2131886346;

  public static int vr_gen_narration = 2131886347;

  public static int vr_load_video = 2131886348;

  public static int vr_modules = 2131886349;

  public static int vr_modules_hint = 2131886350;

  public static int vr_narration_volume = 2131886351;

  /**
   * The three vr_persona_ names are consecutive.
   */
  public static int vr_persona_coach = 2131886352;

  public static int vr_persona_girl = 2131886353;

  public static int vr_persona_none = 2131886354;

  public static int vr_pick_video_file = 2131886355;

  public static int vr_sample = 2131886356;

  public static int vr_tab_export = 2131886357;

  public static int vr_tab_gauges = 2131886358;

  public static int vr_tab_narration = 2131886359;

  public static int vr_theme = 2131886360;

  public static int vr_theme_icon_desc = 2131886361;

  public static int vr_title = 2131886362;
}
