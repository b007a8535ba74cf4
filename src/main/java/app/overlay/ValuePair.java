package app.overlay;

/**
 * Holder of two values, first and second, that its users cast back to what they stored (for
 * example a track's sample offsets and sizes). kind tells the users apart.
 */
public final class ValuePair {
    public final int kind;
    public final boolean flag;
    public Object first;
    public Object second;

    public ValuePair(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
