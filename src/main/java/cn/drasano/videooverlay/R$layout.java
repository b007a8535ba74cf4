/*
 * Holds five named int constants in a class that cannot be instantiated; the values ascend but
 * skip between entries.
 */
package cn.drasano.videooverlay;

public final class R$layout {
  private R$layout() {
  }

  public static int activity_analysis = 2131558428;

  public static int activity_video_align = 2131558430;

  public static int activity_video_review = 2131558431;

  public static int exoplayer_controls = 2131558459;

  public static int row_align_mark = 2131558530;
}
