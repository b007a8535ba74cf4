package androidx.media3.datasource.cache;

import ble.TaggedPayload;

import java.util.Comparator;

/**
 * kind 3: scan hits by signal strength, strongest first.
 */
public final class c_2 implements Comparator {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        return Integer.compare(((TaggedPayload) second).code, ((TaggedPayload) first).code);
    }
}
