package w2;

import java.io.Serializable;

/**
 * Serializable supplier that asks its delegate once and keeps the value.
 */
public final class m_2 implements l_2, Serializable {
    public final l_2 delegate;
    public transient volatile boolean initialized;
    public transient Object value;

    public m_2(l_2 delegate) {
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
