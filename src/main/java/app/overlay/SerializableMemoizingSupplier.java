/*
 * Calls delegate at most once, using double-checked locking on the volatile initialized flag, and
 * returns the kept value on every later call.
 */
package app.overlay;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * Serializable supplier that asks its delegate once and keeps the value.
 */
public final class SerializableMemoizingSupplier implements Supplier, Serializable {
    public final Supplier delegate;
    /**
     * This flag is transient, so a deserialized copy starts uninitialized and asks delegate again
     * on its first get.
     */
    public transient volatile boolean initialized;
    public transient Object value;

    public SerializableMemoizingSupplier(Supplier delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object get() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    value = delegate.get();
                    initialized = true;
                }
            }
        }
        return value;
    }
}
