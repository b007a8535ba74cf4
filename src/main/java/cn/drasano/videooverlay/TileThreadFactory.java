package cn.drasano.videooverlay;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory for tile-fetching threads.
 * Threads are named "TileFetcher" and run at priority 4, just below normal,
 * so tile downloads and disk I/O do not compete with the UI thread.
 */
public final class TileThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        // All threads share the name TileFetcher. Priority 4 is one below Thread.NORM_PRIORITY.
        Thread t = new Thread(r, "TileFetcher");
        t.setPriority(4);
        return t;
    }
}
