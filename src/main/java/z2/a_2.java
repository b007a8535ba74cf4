package z2;

import java.util.AbstractList;

/**
 * A fixed-size list view of the ints a[b..c).
 */
public final class a_2 extends AbstractList<Integer> {
    public final int[] a;
    public final int b;
    public final int c;

    public a_2(int start, int end, int[] array) {
        this.a = array;
        this.b = start;
        this.c = end;
    }

    @Override
    public Integer get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size());
        }
        return a[b + index];
    }

    @Override
    public Integer set(int index, Integer value) {
        Integer old = get(index);
        a[b + index] = value;
        return old;
    }

    @Override
    public int size() {
        return c - b;
    }
}
