package app.overlay;

import java.util.function.Supplier;

/**
 * Supplier that asks the supplier in delegate once, keeps the value and then drops delegate.
 */
public final class MemoizingSupplier implements Supplier {
    public volatile Supplier delegate;
    public Object value;

    @Override
    public Object get() {
        Supplier current = delegate;
        if (current != null) {
            synchronized (this) {
                if (delegate != null) {
                    value = delegate.get();
                    delegate = null;
                }
            }
        }
        return value;
    }
}
