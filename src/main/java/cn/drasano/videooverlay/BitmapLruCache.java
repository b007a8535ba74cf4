package cn.drasano.videooverlay;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * LRU cache for decoded tile bitmaps, keyed by tile key string.
 * Entries are sized by their byte count, so the limit is maxSize bytes.
 */
public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }
    /**
     * Size counts bytes, so the limit is in bytes. For example, a 256×256 ARGB_8888 tile counts as
     * 262144.
     */
    @Override public int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
