/*
 * Holds three named int constants; the class cannot be instantiated.
 */
package cn.drasano.videooverlay;

public final class R$style {
  private R$style() {
  }

  public static int R2_SectionHeader = 2131951981;

  public static int R2_TabText = 2131951982;

  public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131952208;
}
