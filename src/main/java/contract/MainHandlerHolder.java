/*
 * Holds a lock object with an optional process-wide shared instance. The no-argument constructor
 * also creates a main-looper Handler bound to this holder.
 */
package contract;

import android.os.Handler;
import android.os.Looper;

import callback.MainHandlerCallback;

public final class MainHandlerHolder {
    public static MainHandlerHolder shared;
    public final Object lock;

    public MainHandlerHolder() {
        this.lock = new Object();
        new Handler(Looper.getMainLooper(), new MainHandlerCallback(this));
    }

    /**
     * The empty block only takes and releases the lock, so it waits until any other holder of the
     * lock lets go.
     */
    public void syncPoint() {
        synchronized (lock) {
        }
    }

    /**
     * Uses the given lock and creates no Handler.
     */
    public MainHandlerHolder(Object lock) {
        this.lock = lock;
    }
}
