package state;

/**
 * The camera's connection states are numbered from 1 (idle) to 11 (failed); their ordinals count
 * from 0.
 */
public final class ConnectionState {
    public static int ordinalOf(int state) {
        return state - 1;
    }
}
