/*
 * Holds two adjacent named int constants; the class cannot be instantiated.
 */
package cn.drasano.videooverlay;

public final class R$raw {
  private R$raw() {
  }

  public static int sample_coach = 2131820544;

  public static int sample_girl = 2131820545;
}
