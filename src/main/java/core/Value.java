package core;

import java.io.Serializable;

/**
 * Serializable box for one value; toString prints the value, or "null".
 */
public final class Value implements Serializable {
  public final Object value;

  public Value(final Object value) {
    this.value = value;
  }

  @Override
  public final String toString() {
    return String.valueOf(this.value);
  }
}
