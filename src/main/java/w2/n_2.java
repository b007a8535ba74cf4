package w2;

/**
 * Supplier that asks the supplier in a once, keeps the value and then drops a.
 */
public final class n_2 implements l_2 {
    public volatile l_2 a;
    public Object value;

    @Override
    public Object get() {
        l_2 delegate = a;
        if (delegate != null) {
            synchronized (this) {
                if (a != null) {
                    value = a.get();
                    a = null;
                }
            }
        }
        return value;
    }
}
