package core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps a thrown exception. Two failures are equal when Intrinsics.areEqual says their exceptions
 * are equal.
 */
public final class Failure implements Serializable {
  public final Throwable exception;

  public Failure(final Throwable exception) {
    this.exception = exception;
  }

  @Override
  public final boolean equals(final Object other) {
    return other instanceof Failure && Intrinsics.areEqual(this.exception, ((Failure)other).exception);
  }

  @Override
  public final int hashCode() {
    return this.exception.hashCode();
  }

  @Override
  public final String toString() {
    return "Failure(" + this.exception + ')';
  }
}
