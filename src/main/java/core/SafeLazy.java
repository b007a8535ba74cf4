/*
 * Computes a value on first demand and caches it, using double-checked locking so concurrent
 * callers share one result. value starts as the Uninitialized sentinel. getValue reads it without
 * locking on the fast path, and on a miss locks, rechecks and runs the initializer. Serializing
 * writes a Value holding the result, which forces the computation.
 */
package core;

import java.io.Serializable;

import functions.Initializer;
import kotlin.jvm.internal.Intrinsics;
import runtime.LambdaBase;

public final class SafeLazy implements Serializable {
  public volatile Object value;

  public final Object lock;

  private final Object writeReplace() {
    return new Value(this.getValue());
  }

  @Override
  public final String toString() {
    // Checks the sentinel first, so toString does not trigger the computation.
    return value != Uninitialized.INSTANCE ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
  }

  public final Object getValue() {
    Object result = value;
    Uninitialized uninitialized = Uninitialized.INSTANCE;
    if (result != uninitialized) {
      return result;
    } else {
      synchronized(lock) {
        // Rechecked under the lock because another thread may have finished initializing between
        // the first read and acquiring the lock.
        result = value;
        if (result == uninitialized) {
          LambdaBase field = this.initializer;
          Intrinsics.checkNotNull(field);
          result = ((Initializer)field).invoke();
          value = result;
          // Dropped after success so captured state can be collected. If invoke throws, value stays
          // uninitialized and a later call retries.
          this.initializer = null;
        }

        return result;
      }
    }
  }


  public SafeLazy(Initializer initializer) {
    this.initializer = (LambdaBase) initializer;
    value = Uninitialized.INSTANCE;
    // The lock is the instance itself, so outside code synchronizing on it contends with
    // initialization.
    this.lock = this;
  }

 public LambdaBase initializer;

}
