package androidx.emoji2.text;

/**
 * Holder of two values, b and c, that its users cast back to what they stored (for example a
 * track's sample offsets and sizes). kind tells the users apart.
 */
public final class r_2 {
    public final int kind;
    public final boolean flag;
    public Object b;
    public Object c;

    public r_2(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
