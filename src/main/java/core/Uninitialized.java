package core;

/** Marks a lazy value that has not been made yet. */
public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();
}
