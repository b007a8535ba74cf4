/*
 * Downloads zoom-17 map tiles for one recording from a backend, saves each one to a disk cache
 * folder and decodes it into a Bitmap. The constructor settles the base URL, sets up a 32 MB
 * in-memory Bitmap cache, creates the karting_tiles directory and starts a two-thread executor.
 * downloadTile itself is synchronous and does network I/O, so it must run off the Android main
 * thread.
 */
package cn.drasano.videooverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 拉取单条记录的 17 级地图瓦片: 路径 /r/<id>/tiles/17/<x>/<y>.png,
 * 写入磁盘缓存目录 karting_tiles 后解码为 Bitmap.
 */
public final class TileFetcher {

    private static final String TAG = "TileFetcher";

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor;
    public final HashSet<String> pendingUrls = new HashSet<>();
    public final BitmapLruCache tileCache;
    public final File tileDir;
    public final String backendUrl;
    public final String recordingId;

    public TileFetcher(AnalysisActivity activity, String recordingId, String backendUrl) {
        Context ctx = activity.getApplicationContext();
        this.recordingId = recordingId;
        // Trailing slashes are stripped so the path appended in downloadTile starts with exactly
        // one slash; a null or empty value falls back to a fixed default.
        this.backendUrl = backendUrl != null && !backendUrl.isEmpty()
                ? backendUrl.replaceAll("/+$", "") : "https://backend.example";
        // 内存瓦片缓存
        this.tileCache = new BitmapLruCache(32 * 1024 * 1024);
        // 磁盘缓存目录
        File base = ctx.getExternalCacheDir() != null
                ? ctx.getExternalCacheDir() : ctx.getCacheDir();
        // The external cache directory is preferred, with the internal cache as fallback when the
        // external one is unavailable.
        this.tileDir = new File(base, "karting_tiles");
        // Created once here; downloadTile writes into it without checking again.
        if (!tileDir.exists()) tileDir.mkdirs();
        // 2 个下载线程
        this.executor = Executors.newFixedThreadPool(2, new TileThreadFactory());
    }

    /**
     * 同步下载单个 17 级瓦片到 target 并解码.
     * 非 200、解码失败或 IO 出错时返回 null.
     */
    public final Bitmap downloadTile(int x, int y, File target) {
        String urlStr = backendUrl + "/r/" + recordingId + "/tiles/17/" + x + "/" + y + ".png";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            try {
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                conn.setInstanceFollowRedirects(true);
                // Any cookies the WebView CookieManager holds for the backend URL are forwarded,
                // so tile requests share that WebView session.
                String cookie = CookieManager.getInstance().getCookie(backendUrl);
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("User-Agent", "KartingAndroid/Tile");
                int code = conn.getResponseCode();
                // Any status other than 200, including other 2xx codes, yields null without
                // touching the target file.
                if (code != 200) {
                    Log.d(TAG, "tile 17/" + x + "/" + y + " HTTP " + code);
                    return null;
                }
                // The body is first written to target in full and then decoded from disk, so a
                // tile that decodes also stays on disk as a cache entry.
                try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                     FileOutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                Bitmap bmp = BitmapFactory.decodeFile(target.getAbsolutePath());
                // A file that fails to decode is deleted so it is not kept as a cached tile.
                if (bmp == null) {
                    Log.w(TAG, "decode failed " + target);
                    target.delete();
                    return null;
                }
                Log.d(TAG, "net hit 17/" + x + "/" + y + " " + bmp.getWidth() + "x" + bmp.getHeight());
                return bmp;
            } finally {
                conn.disconnect();
            }
        } catch (IOException ex) {
            Log.d(TAG, "downloadTile 17/" + x + "/" + y + ": " + ex.getMessage());
            return null;
        }
    }
}
