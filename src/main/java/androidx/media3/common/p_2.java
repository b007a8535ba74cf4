package androidx.media3.common;

/**
 * R8-merged callback holder: b is the object the callback reports to (for map tiles, the MapView
 * that BackgroundTask hands the loaded tile back to).
 */
public final class p_2 {
    public final Object b;

    public p_2(Object b) {
        this.b = b;
    }
}
