package ble;

import java.util.Comparator;

/** Scan hits by signal strength, strongest first. */
public final class SignalStrengthComparator implements Comparator {

    @Override
    public int compare(Object first, Object second) {
        return Integer.compare(((TaggedPayload) second).code, ((TaggedPayload) first).code);
    }
}
