/*
 * Holds one named int constant in a class that cannot be instantiated.
 */
package cn.drasano.videooverlay;

public final class R$array {
  private R$array() {
  }

  public static int initial_trim_values = 2130903041;
}
