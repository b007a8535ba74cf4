/*
 * Capacitor plugin that gives the web layer native entry points for launching the analysis, live
 * dashboard and video review activities, picking files through the Storage Access Framework,
 * copying a video into cache, rendering an overlay export, saving images to the gallery, clearing
 * old exports and pulling a GPS metadata track out of a video. Each JS call arrives as a
 * PluginCall and ends with exactly one resolve or reject on the success or failure path. Long work
 * (copy, export, gallery save, cache clearing, GPS extraction) is queued on one shared
 * single-thread executor. Picker and dashboard results come back through @ActivityCallback methods
 * whose names are passed as strings to startActivityForResult. The export path chains
 * fallbackToAppPrivateIfMissing, the JSON loaders, sync-offset resolution,
 * VideoTranscoder.transcode and publishToMediaStore.
 */
package cn.drasano.videooverlay;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import cn.drasano.videooverlay.match.DjiGpsExtractor;

import com.getcapacitor.CapConfig;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppUtils;

@CapacitorPlugin(name = "VideoOverlay")
public class VideoOverlayPlugin extends Plugin {
    private static final String TAG = "VideoOverlayPlugin";

    /**
     * One worker thread serves every background task of this plugin instance, so jobs run strictly
     * one after another; for example an export requested while a multi-gigabyte copyToCache is
     * running waits until that copy resolves.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // ======= LaunchAnalysis 方法（@PluginMethod 注册到 JS 桥）=======

    @PluginMethod
    public void openAnalysisActivity(PluginCall call) {
        // A missing or empty sessionId is rejected before any context or intent work, so the
        // activity is never started without it.
        String sessionId = call.getString("sessionId");
        if (sessionId == null || sessionId.isEmpty()) {
            call.reject("sessionId 必填");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("无 context");
            return;
        }
        Intent intent = new Intent(ctx, AnalysisActivity.class);
        // 从 Capacitor Activity 调起新 Activity 必须 FLAG_ACTIVITY_NEW_TASK
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sessionId", sessionId);
        // Optional extras are only added when JS supplied them, so the activity sees an absent key
        // rather than a null value; getDouble returns null when the field is missing or not
        // numeric.
        String t = call.getString("sessionTitle");
        if (t != null) intent.putExtra("sessionTitle", t);
        String r = call.getString("sessionRecordedAt");
        if (r != null) intent.putExtra("sessionRecordedAt", r);
        Double d = call.getDouble("sessionDurationS");
        if (d != null) intent.putExtra("sessionDurationS", d.doubleValue());

        // These paths are forwarded untouched; unlike export(), no fallback to the app-private
        // copies is applied here.
        String analysisPath = call.getString("analysisJsonPath");
        if (analysisPath != null) intent.putExtra("analysisJsonPath", analysisPath);
        String overlayPath = call.getString("videoOverlayJsonPath");
        if (overlayPath != null) intent.putExtra("videoOverlayJsonPath", overlayPath);

        // 传 app 当前语言：先应用到 context，再铺到 intent 让 activity 首启动就能用
        String lang = call.getString("lang");
        if (lang != null) {
            AppUtils.saveAppLocales(ctx, lang);
            intent.putExtra("lang", lang);
        }

        // 后端 URL：已配置 serverUrl 时用它，否则回落到固定主站
        String apiBase = webOrigin();
        // apiBase is always set, even when no server URL is configured, because webOrigin() never
        // returns null.
        intent.putExtra("apiBase", apiBase);

        // startActivity returns as soon as the launch is handed to the system, so "launched: true"
        // only confirms the start; nothing the activity later does is reported back through this
        // call.
        try {
            ctx.startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("launched", true);
            call.resolve(ret);
        } catch (Throwable e) {
            Log.e(TAG, "openAnalysisActivity launch failed", e);
            call.reject("launch failed: " + e.getMessage());
        }
    }

    // ======= LiveDashboard 方法 =======

    /**
     * 启动实时仪表盘 Activity，结果由 @ActivityCallback liveDashboardResult 接收。
     */
    @PluginMethod
    public void openLiveDashboard(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) { call.reject("无 context"); return; }
        Intent i = new Intent(ctx, LiveDashboardActivity.class);
        // The JS name referenceLapMode is mapped to the snake_case extra key reference_lap_mode
        // that the dashboard activity reads.
        String mode = call.getString("referenceLapMode");
        if (mode != null) i.putExtra("reference_lap_mode", mode);
        try {
            // The callback name must match the liveDashboardResult method exactly; Capacitor keeps
            // the call saved until that method receives the result.
            startActivityForResult(call, i, "liveDashboardResult");
        } catch (Throwable e) {
            Log.e(TAG, "openLiveDashboard launch failed", e);
            call.reject("launch failed: " + e.getMessage());
        }
    }

    /**
     * 实时仪表盘返回。Activity RESULT_OK 时带 vboFilePath / sampleCount extras，
     * 读 vbo 文件全文给 JS。
     */
    @ActivityCallback
    private void liveDashboardResult(PluginCall call, ActivityResult result) {
        // A null call means the saved call was not restored, so there is nobody left to resolve.
        if (call == null) return;
        JSObject ret = new JSObject();
        ret.put("launched", true);
        // Cancellation, a non-OK result or a missing data intent still resolves with only
        // "launched: true"; JS tells the cases apart by whether vboText is present, never by a
        // reject.
        if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent d = result.getData();
            String path = d.getStringExtra("vboFilePath");
            // sampleCount defaults to 0 when the activity did not put the extra.
            int sampleCount = d.getIntExtra("sampleCount", 0);
            if (path != null) {
                try {
                    // readFileUtf8 throws for empty files or files above 64 MB; such failures
                    // become an "error" field in a resolved result instead of a rejection.
                    String text = readFileUtf8(new File(path));
                    ret.put("vboText", text);
                    ret.put("sampleCount", sampleCount);
                } catch (Throwable e) {
                    Log.e(TAG, "read dashboard vbo failed: " + path, e);
                    ret.put("error", "read_vbo_failed: " + e.getMessage());
                }
            }
        }
        call.resolve(ret);
    }

    // ======= PickVideo 方法（SAF 选视频 / 数据文件）=======

    /**
     * 把一个 SAF Uri 的展示信息读出来（uri / fileName / size / mimeType）；非视频的数据文件
     * 可选把内容读成 base64（contentBase64）。
     *
     * @param readContent 是否读非视频 Uri 的内容为 base64
     * @param persistablePermission 是否调 takePersistableUriPermission
     */
    private JSObject describePickedUri(Uri uri, boolean readContent, boolean persistablePermission) {
        // Called on the main thread from pickVideoFileResult, so every provider query below runs
        // synchronously there.
        Context ctx = getContext();
        ContentResolver cr = ctx.getContentResolver();
        try {
            // Providers that do not offer persistable grants throw here; the failure is only
            // logged and description continues with the temporary grant from the picker.
            if (persistablePermission) cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable t) {
            Log.w(TAG, "takePersistableUriPermission failed (continuing): " + t.getMessage());
        }

        // These defaults survive whenever the provider returns no row, lacks a column or throws,
        // so an undescribed document is reported as "video.mp4" of size 0 with type video/mp4.
        String fileName = "video.mp4";
        long size = 0;
        String mimeType = "video/mp4";
        // A null projection asks for all columns; the cursor is closed by try-with-resources and
        // any query error is swallowed so the defaults stand.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIdx = c.getColumnIndex(OpenableColumns.SIZE);
                if (nameIdx >= 0) fileName = c.getString(nameIdx);
                if (sizeIdx >= 0) size = c.getLong(sizeIdx);
            }
        } catch (Throwable ignored) {}
        try {
            // The provider's MIME type overrides the default only when it is non-null.
            String t = cr.getType(uri);
            if (t != null) mimeType = t;
        } catch (Throwable ignored) {}

        JSObject byFile = new JSObject();
        byFile.put("uri", uri.toString());
        byFile.put("fileName", fileName);
        byFile.put("size", size);
        byFile.put("mimeType", mimeType);

        // 非视频的数据文件读 byte[] 转 base64 回 JS（走 openInputStream，不 new File(path)）。
        // 硬限 64MB，超出不回传内容，JS 侧自行回退。
        final int MAX_CONTENT_BYTES = 64 * 1024 * 1024;
        // A file counts as video either by MIME prefix or by a case-insensitive .mp4/.mov name;
        // for example "CLIP01.MOV" with type application/octet-stream is still treated as video
        // and its content is not read.
        boolean isMp4 = mimeType.startsWith("video/") || fileName.toLowerCase(Locale.US).matches(".*\\.(mp4|mov)$");
        if (!isMp4 && readContent) {
            // Reading through the ContentResolver stream works for both local and cloud providers;
            // a null stream simply leaves contentBase64 out.
            try (InputStream is = cr.openInputStream(uri);
                 java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream()) {
                if (is != null) {
                    byte[] buf = new byte[1 << 16];
                    int n;
                    long total = 0;
                    boolean tooLarge = false;
                    // total is checked before writing, so a file of exactly 67,108,864 bytes is
                    // read completely, while one more byte sets tooLarge, stops reading and omits
                    // contentBase64 entirely rather than returning a truncated body.
                    while ((n = is.read(buf)) != -1) {
                        total += n;
                        if (total > MAX_CONTENT_BYTES) {
                            tooLarge = true;
                            break;
                        }
                        baos.write(buf, 0, n);
                    }
                    if (!tooLarge) {
                        // NO_WRAP keeps the base64 on a single line with no inserted newlines for
                        // the JS side.
                        byFile.put("contentBase64", android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP));
                    }
                }
            } catch (Throwable e) {
                // A read failure keeps the already-filled uri, fileName, size and mimeType fields;
                // only contentBase64 is missing.
                Log.w(TAG, "read data-file content failed (JS will fallback): " + e.getMessage());
            }
        }
        return byFile;
    }

    private String fallbackToAppPrivateIfMissing(String path, String canonicalFileName) {
        if (path == null || path.isEmpty()) return path;
        try {
            String sysPath = Uri.parse(path).getPath();
            if (sysPath == null) return path;
            File f = new File(sysPath);
            if (f.exists() && f.canRead()) return path;
        } catch (Exception ignored) {}
        try {
            File files = getContext().getExternalFilesDir(null);
            File canonical = new File(files, canonicalFileName);
            if (canonical.exists() && canonical.canRead()) {
                String fb = "file://" + canonical.getAbsolutePath();
                Log.i(TAG, "JSON fallback -> " + fb);
                return fb;
            }
        } catch (Exception ignored) {}
        return path;
    }
    @PluginMethod
    public void saveImageToGallery(PluginCall call) {
        // Arguments are validated on the calling thread so missing input is rejected immediately
        // instead of after waiting behind queued executor work.
        String base64 = call.getString("base64");
        String fileName = call.getString("fileName", "racelog-image.jpg");
        String mimeType = call.getString("mimeType", "image/jpeg");
        if (base64 == null || base64.isEmpty()) {
            call.reject("base64 必填");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("无 context");
            return;
        }
        // fileName and mimeType have already had their defaults applied, so the worker never sees
        // them null.
        executor.execute(() -> runSaveImageToGallery(base64, ctx, fileName, mimeType, call));
    }

    /**
     * Static and given everything it needs as arguments, so it touches no plugin state while
     * running on the executor thread.
     */
    private static void runSaveImageToGallery(
            String base64, Context ctx, String fileName, String mimeType, PluginCall call) {
        try {
            // DEFAULT decoding tolerates line breaks in the input; malformed base64 throws
            // IllegalArgumentException, which the catch below turns into a rejection.
            byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            ContentResolver cr = ctx.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            Uri out;
            // From API 29 the row is placed with RELATIVE_PATH and marked IS_PENDING so the
            // gallery hides it until the bytes are written; older releases need the absolute DATA
            // path and the folder created by hand.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/RaceLog");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                out = cr.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            } else {
                java.io.File dir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RaceLog");
                if (!dir.exists()) dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new java.io.File(dir, fileName).getAbsolutePath());
                out = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // A null insert means MediaStore refused the row; throwing routes it to the same
            // rejection as any write error.
            if (out == null) throw new IllegalStateException("MediaStore.insert 返回 null");
            // The stream is closed by try-with-resources before IS_PENDING is cleared, so the
            // image only becomes visible once fully written.
            try (OutputStream os = cr.openOutputStream(out)) {
                if (os == null) throw new IllegalStateException("openOutputStream null");
                os.write(bytes);
                os.flush();
            }
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Images.Media.IS_PENDING, 0);
                cr.update(out, done, null, null);
            }
            // The resolved uri is the MediaStore content URI, not a file path.
            JSObject ret = new JSObject();
            ret.put("saved", true);
            ret.put("uri", out.toString());
            call.resolve(ret);
        } catch (Throwable e) {
            Log.e(TAG, "saveImageToGallery failed", e);
            call.reject("save failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void pickVideoFile(PluginCall call) {
        try {
            // OPEN_DOCUMENT with CATEGORY_OPENABLE limits choices to documents that can be opened
            // as streams, which describePickedUri and copyToCache rely on.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);

            // mimeTypes 支持：JS 传 ["video/*","application/zip"] 这种混合过滤
            org.json.JSONArray mimes = call.getArray("mimeTypes");
            if (mimes != null && mimes.length() > 0) {
                i.setType("*/*");
                String[] arr = new String[mimes.length()];
                for (int m = 0; m < mimes.length(); m++) arr[m] = mimes.optString(m, "*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, arr);
            } else {
                i.setType("video/*");
            }
            // 不限定本地文件，云端 provider 也能选
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
            // Boolean.TRUE.equals protects against a null from getBoolean, so only an explicit
            // true enables multi-select.
            boolean wantMultiple = Boolean.TRUE.equals(call.getBoolean("multiple", false));
            if (wantMultiple) {
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // The string must match the pickVideoFileResult method name.
            startActivityForResult(call, i, "pickVideoFileResult");
        } catch (Throwable e) {
            Log.e(TAG, "pickVideoFile launch failed", e);
            call.reject("pickVideoFile failed: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void pickVideoFileResult(PluginCall call, ActivityResult result) {
        // Unlike the dashboard callback, cancellation here is a rejection with "canceled".
        if (call == null) return;
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        if (resultCode != Activity.RESULT_OK || data == null) {
            call.reject("canceled");
            return;
        }

        // 抽 URI 列表：单选 → data.getData() 一个；多选 → ClipData 多个
        java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
        // ClipData is read first; a single selection delivered in ClipData yields a one-element
        // list and takes the single-file path below just like data.getData().
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        } else {
            Uri single = data.getData();
            if (single != null) uris.add(single);
        }
        if (uris.isEmpty()) {
            call.reject("no uri");
            return;
        }

        // 单文件路径：读内容 + 申请永久授权
        if (uris.size() == 1) {
            JSObject ret = describePickedUri(uris.get(0), true, true);
            Log.i(TAG, "pickVideoFile: " + ret.getString("fileName") + " -> " + uris.get(0));
            call.resolve(ret);
            return;
        }

        // 多文件路径（多章）：返 primary + files[]，每章不带内容。顶层字段取第一章，跟单文件一致。
        JSObject primary = describePickedUri(uris.get(0), false, false);
        org.json.JSONArray filesArr = new JSArray();
        for (Uri u : uris) filesArr.put(describePickedUri(u, false, false));
        primary.put("files", filesArr);
        Log.i(TAG, "pickVideoFile: " + uris.size() + " files (multi-chapter)");
        call.resolve(primary);
    }

    /**
     * 把视频复制到 app cache（video_cache/，每次先清空旧文件），完全 native，
     * 通过 `copyProgress` 事件向 JS 推进度。参数 inputVideoUri 接受 SAF content URI 或 file:// URL。
     *
     * 返回: { cachedFileUri: "file:///...", sizeBytes: 8153421824 }
     */
    @PluginMethod
    public void copyToCache(PluginCall call) {
        // Only presence is checked here; opening the URI happens on the executor thread so
        // failures surface as rejections from there.
        String inputUri = call.getString("inputVideoUri");
        if (inputUri == null || inputUri.isEmpty()) {
            call.reject("inputVideoUri 必填");
            return;
        }
        executor.execute(() -> runCopyToCache(inputUri, call));
    }

    /**
     * Runs on the executor thread; getContext() is read here rather than captured from the caller.
     */
    private void runCopyToCache(String inputUri, PluginCall call) {
        ParcelFileDescriptor pfd = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            Uri uri = Uri.parse(inputUri);
            Context ctx = getContext();
            File cacheDir = new File(ctx.getCacheDir(), "video_cache");
            // mkdirs is attempted only when the directory is missing, so an existing directory
            // never triggers the rejection.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                call.reject("无法创建 cache dir");
                return;
            }
            // 只保留最新一份缓存：先清掉旧文件
            File[] old = cacheDir.listFiles();
            if (old != null) {
                for (File f : old) {
                    if (f.isFile()) f.delete();
                }
            }
            // The millisecond timestamp keeps consecutive copies from reusing a name.
            File target = new File(cacheDir, "playback_" + System.currentTimeMillis() + ".mp4");
            if ("file".equals(uri.getScheme())) {
                in = new FileInputStream(uri.getPath());
            } else {
                pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    call.reject("openFileDescriptor null");
                    return;
                }
                in = new FileInputStream(pfd.getFileDescriptor());
            }
            out = new FileOutputStream(target);
            // 256 KB reads keep the number of system calls low for multi-gigabyte videos.
            byte[] buf = new byte[1 << 18];
            long t0 = System.currentTimeMillis();
            long total = 0;
            long lastNotified = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                // 每超过 64MB 推一次进度
                if (total - lastNotified > 64L * 1024 * 1024) {
                    // The difference must exceed 64 MB, not equal it, so with full 256 KB reads
                    // the first event fires after 257 chunks at 67,371,008 bytes; a file below
                    // that size produces no progress event, only the final resolve.
                    JSObject progress = new JSObject();
                    progress.put("bytesCopied", total);
                    notifyListeners("copyProgress", progress);
                    lastNotified = total;
                }
            }
            out.flush();
            Log.i(TAG, "copyToCache " + total / 1024 / 1024 + "MB in "
                    + (System.currentTimeMillis() - t0) + "ms → " + target);
            JSObject ret = new JSObject();
            ret.put("cachedFileUri", "file://" + target.getAbsolutePath());
            ret.put("sizeBytes", total);
            call.resolve(ret);
        } catch (Throwable e) {
            Log.e(TAG, "copyToCache failed", e);
            String msg = e.getMessage();
            // Capacitor's reject takes an Exception, so Errors such as OutOfMemoryError are
            // wrapped; the class name replaces a null message so JS always gets text.
            call.reject(msg != null ? msg : e.getClass().getSimpleName(), (Exception) (e instanceof Exception ? e : new Exception(e)));
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            if (pfd != null) try { pfd.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * 主导出入口。
     *
     * 调用参数（JSObject）：
     *   - inputVideoUri       (string, required)  上一步 pickVideoFile 返回的 contentUri
     *   - overlayJsonPath     (string, optional)  overlay JSON 路径或 file:// url
     *   - analysisJsonPath    (string, optional)  缺省时取 overlay JSON 同目录的 analysis.json
     *   - template            (string, optional)  默认 "speedometer-bottom-left"
     *   - videoSyncOffsetS    (number, optional)  视频与数据时间偏移（秒）
     *   - maxDurationS        (number, optional)  测试用：截视频前 N 秒
     *   - videoStartOffsetS   (number, optional)  测试用：跳过视频前 N 秒
     *
     * Resolve 返回：
     *   - outputUri           file:// url of the app-private output file
     *   - mediaStoreUri       MediaStore uri (only when published to gallery)
     *   - durationS           output video duration in seconds
     *   - elapsedMs           wall-clock time spent inside the export
     */
    @PluginMethod
    public void export(PluginCall call) {
        // getDouble returns null for absent numbers, which is what the later null checks use to
        // tell "not passed" from zero.
        String inputVideoUri   = call.getString("inputVideoUri");
        String template        = call.getString("template", "speedometer-bottom-left");
        String overlayJsonPath = call.getString("overlayJsonPath", null);
        String analysisJsonPath = call.getString("analysisJsonPath", null);
        // 新版 JSON 把同步偏移存在顶层 overlay.syncOffset —— 不从外部传也能用
        final Double videoSyncOffsetS = call.getDouble("videoSyncOffsetS");
        Double maxDurationS         = call.getDouble("maxDurationS");
        Double videoStartOffsetS    = call.getDouble("videoStartOffsetS");

        // A whitespace-only URI is rejected the same as a missing one.
        if (inputVideoUri == null || inputVideoUri.trim().isEmpty()) {
            call.reject("inputVideoUri 必填");
            return;
        }

        // 兜底：JSON 路径不可读时，查本 App 私有目录（外部）下的同名文件。只在原路径无效时才用。
        overlayJsonPath = fallbackToAppPrivateIfMissing(overlayJsonPath, "overlay.json");
        // analysisJsonPath 缺省时默认就在同目录的 analysis.json。解析失败不致命。
        if ((analysisJsonPath == null || analysisJsonPath.isEmpty()) && overlayJsonPath != null && !overlayJsonPath.isEmpty()) {
            int slash = overlayJsonPath.lastIndexOf('/');
            if (slash > 0) {
                analysisJsonPath = overlayJsonPath.substring(0, slash + 1) + "analysis.json";
            } else {
                analysisJsonPath = "analysis.json";
            }
            Log.i(TAG, "analysisJsonPath 默认值 -> " + analysisJsonPath);
        }
        // The fallback is applied after the default is chosen, so a derived path that does not
        // exist can still be redirected to the app-private analysis.json.
        analysisJsonPath = fallbackToAppPrivateIfMissing(analysisJsonPath, "analysis.json");

        Log.i(TAG, "export() invoked: input=" + inputVideoUri
                + " template=" + template + " json=" + overlayJsonPath
                + " analysis=" + analysisJsonPath);

        // The context check comes after the path work because fallbackToAppPrivateIfMissing
        // already catches its own failures.
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("无 application context");
            return;
        }

        // 输出到应用私有外部目录 exports/。后续 publishToMediaStore 会把完成品
        // 复制到 Movies/RaceLog/ 让用户在系统相册看见。
        File exportsDir = new File(ctx.getExternalFilesDir(null), "exports");
        // mkdirs only runs when the directory is missing, so reruns reuse the same exports
        // directory.
        if (!exportsDir.exists() && !exportsDir.mkdirs()) {
            call.reject("无法创建 exports 目录");
            return;
        }
        // 文件名含毫秒时间戳：重复导出不会撞名
        File outputFile = new File(exportsDir,
                "overlay_" + System.currentTimeMillis() + ".mp4");

        // The overlay JSON is parsed on the calling thread before queuing, and unlike analysis a
        // parse failure is fatal and rejects the whole export.
        OverlayTimeline overlay = null;
        try {
            if (overlayJsonPath != null && !overlayJsonPath.isEmpty()) {
                overlay = OverlayTimeline.load(overlayJsonPath);
            }
        } catch (Throwable e) {
            Log.e(TAG, "overlay JSON load failed", e);
            call.reject("overlayJsonPath 解析失败: " + e.getMessage());
            return;
        }

        // analysisJsonPath 解析失败属于"优雅降级"级别，不拒绝整个 export，analysis 留 null。
        AnalysisData analysis = null;
        // Any load failure leaves analysis null and the export continues without it.
        try {
            if (analysisJsonPath != null && !analysisJsonPath.isEmpty()) {
                analysis = AnalysisData.loadFromFile(analysisJsonPath);
            }
        } catch (Throwable e) {
            Log.w(TAG, "analysis JSON load failed (非致命, 退回 fake 数据)", e);
        }

        // Effectively-final copies are needed for capture by the lambda below.
        final OverlayTimeline overlayFinal = overlay;
        final AnalysisData analysisFinal = analysis;
        // 在后台线程导出
        executor.execute(() -> {
            // t0 is taken inside the task, so elapsedMs excludes time spent waiting behind other
            // queued jobs.
            long t0 = System.currentTimeMillis();
            try {
                // 同步偏移解析顺序：
                //   1) 调用方显式传入的值
                //   2) overlay.syncOffset 非 0
                //   3) 自动算：mp4 creation_time − VBO vboFirstUtc
                //   4) 都没 → 0
                double offset;
                // A syncOffset of exactly 0 in the overlay counts as unset, so a JSON holding a
                // true zero still falls through to auto-computation; for example syncOffset 0 with
                // vboFirstUtc present ends up using the metadata-derived value.
                if (videoSyncOffsetS != null) {
                    offset = videoSyncOffsetS;
                } else if (overlayFinal != null && overlayFinal.syncOffset != 0) {
                    offset = overlayFinal.syncOffset;
                } else {
                    offset = 0;
                    // Auto-computation needs a known first VBO time; when the video has no
                    // parseable creation time it returns NaN and the offset stays 0.
                    if (overlayFinal != null && !Double.isNaN(overlayFinal.vboFirstUtc)) {
                        double auto = autoComputeSyncOffset(ctx, inputVideoUri, overlayFinal.vboFirstUtc);
                        if (!Double.isNaN(auto)) {
                            offset = auto;
                        }
                        Log.i(TAG, "auto sync offset = " + offset + "s (mp4 creation - vbo first UTC)");
                    }
                }
                // Seconds become microseconds with truncation, e.g. 12.5 s gives 12,500,000 µs; an
                // absent maximum becomes Long.MAX_VALUE and an absent start becomes 0.
                long maxDurationUs = maxDurationS != null ? (long) (maxDurationS * 1_000_000) : Long.MAX_VALUE;
                long startOffsetUs = videoStartOffsetS != null ? (long) (videoStartOffsetS * 1_000_000) : 0L;
                
                // TEMP: 路径含 "Racelog" 时默认跳过前 180.44 秒、最多导出 141 秒
                if (inputVideoUri.contains("Racelog")) {
                    if (startOffsetUs == 0) startOffsetUs = 180_440_000L;
                    if (maxDurationUs == Long.MAX_VALUE) maxDurationUs = 141_000_000L;
                    Log.i(TAG, "TEMP: GoPro path 自动 seek=" + (startOffsetUs/1e6) + "s, max=" + (maxDurationUs/1e6) + "s");
                }

                // The returned value is the duration actually written, in microseconds, and
                // becomes durationS below.
                long actualUs = VideoTranscoder.transcode(
                        ctx,
                        inputVideoUri,
                        outputFile,
                        overlayFinal,
                        analysisFinal,
                        offset,
                        maxDurationUs,
                        startOffsetUs,
                        null,
                        null
                );
                // Measured before publishing, so elapsedMs does not include the copy into
                // MediaStore.
                long elapsed = System.currentTimeMillis() - t0;

                // 自动入相册
                Uri published = null;
                try {
                    // publishToMediaStore copies rather than moves, so the exports file stays in
                    // place and outputUri remains valid whether or not publishing succeeds.
                    published = publishToMediaStore(ctx, outputFile);
                    Log.i(TAG, "published to MediaStore: " + published);
                } catch (Throwable pe) {
                    // 入相册失败不应阻塞主流程：文件已在 exports/ 可被 app 内部路径访问
                    Log.w(TAG, "MediaStore publish failed (非致命, 仍可从 app-private 读)", pe);
                }

                JSObject ret = new JSObject();
                // outputUri 始终是 app 私有 file://；入相册成功时另附 mediaStoreUri
                ret.put("outputUri", "file://" + outputFile.getAbsolutePath());
                if (published != null) {
                    ret.put("mediaStoreUri", published.toString());
                    ret.put("inGallery", true);
                }
                // Microseconds to seconds as a double, e.g. 141,000,000 µs reports 141.0.
                ret.put("durationS", actualUs / 1_000_000.0);
                ret.put("elapsedMs", elapsed);
                Log.i(TAG, "export() OK: " + ret);
                call.resolve(ret);
            } catch (Throwable e) {
                Log.e(TAG, "export() failed", e);
                // 失败清理：删掉空的输出文件
                if (outputFile.exists() && outputFile.length() == 0) {
                    outputFile.delete();
                }
                String msg = e.getMessage();
                // Same wrapping as copyToCache so JS always receives a message and an Exception.
                call.reject(msg != null ? msg : e.getClass().getSimpleName(), (Exception) (e instanceof Exception ? e : new Exception(e)));
            }
        });
    }

    /**
     * 调起全屏 VideoReviewActivity，把 call 里的各路径参数一对一透传到 Intent extra。
     */
    @PluginMethod
    public void openVideoReview(PluginCall call) {
        // Same required-session check as openAnalysisActivity, done before any intent is built.
        String sessionId = call.getString("sessionId");
        if (sessionId == null || sessionId.isEmpty()) {
            call.reject("sessionId 必填");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) { call.reject("无 context"); return; }

        Intent intent = new Intent(ctx, VideoReviewActivity.class);
        // NEW_TASK lets the activity start from the plugin's context, as in openAnalysisActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sessionId", sessionId);

        String st = call.getString("sessionTitle");
        if (st != null) intent.putExtra("sessionTitle", st);
        String sr = call.getString("sessionRecordedAt");
        if (sr != null) intent.putExtra("sessionRecordedAt", sr);
        Double sd = call.getDouble("sessionDurationS");
        if (sd != null) intent.putExtra("sessionDurationS", sd.doubleValue());

        // Each path is forwarded only when present, under the same key except for the two
        // narration JSON paths below.
        String analysisPath = call.getString("analysisJsonPath");
        if (analysisPath != null) intent.putExtra("analysisJsonPath", analysisPath);
        String lineAnalysisPath = call.getString("lineAnalysisJsonPath");
        if (lineAnalysisPath != null) intent.putExtra("lineAnalysisJsonPath", lineAnalysisPath);
        String overlayPath = call.getString("videoOverlayJsonPath");
        if (overlayPath != null) intent.putExtra("videoOverlayJsonPath", overlayPath);
        String narJsonPath = call.getString("narrationJsonPath");
        if (narJsonPath != null) intent.putExtra("narrationJsonPath", narJsonPath);
        String narMp3Dir = call.getString("narrationMp3Dir");
        if (narMp3Dir != null) intent.putExtra("narrationMp3Dir", narMp3Dir);

        // 教练/女声解说：JSON 路径 + MP3 目录（JSON 路径的 extra 名不带 Path 后缀）
        String narCoachJson = call.getString("narrationCoachJsonPath");
        if (narCoachJson != null) intent.putExtra("narrationCoachJson", narCoachJson);
        String narCoachDir = call.getString("narrationCoachMp3Dir");
        if (narCoachDir != null) intent.putExtra("narrationCoachMp3Dir", narCoachDir);
        String narGirlJson = call.getString("narrationGirlJsonPath");
        if (narGirlJson != null) intent.putExtra("narrationGirlJson", narGirlJson);
        String narGirlDir = call.getString("narrationGirlMp3Dir");
        if (narGirlDir != null) intent.putExtra("narrationGirlMp3Dir", narGirlDir);

        String lang = call.getString("lang");
        if (lang != null) {
            // The locale is saved before launch so the activity's first layout already uses it.
            AppUtils.saveAppLocales(ctx, lang);
            intent.putExtra("lang", lang);
        }
        String brandWm = call.getString("brandWatermark");
        if (brandWm != null) intent.putExtra("brandWatermark", brandWm);

        // Same backend origin rule as the analysis activity.
        String apiBase = webOrigin();
        intent.putExtra("apiBase", apiBase);

        // As with openAnalysisActivity, resolving only reports that the start request was
        // accepted.
        try {
            ctx.startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("launched", true);
            call.resolve(ret);
        } catch (Throwable e) {
            Log.e(TAG, "openVideoReview launch failed", e);
            call.reject("launch failed: " + e.getMessage());
        }
    }

    /**
     * 当前生效的 web 资源来源：已配置 server.url 时去掉结尾斜杠返回，否则回落到固定主站。
     */
    private String webOrigin() {
        // Reads server.url from the bridge's Capacitor config; any exception, a null config or an
        // empty URL falls through to the fixed default.
        try {
            CapConfig cfg = this.getBridge().getConfig();
            if (cfg != null) {
                String u = cfg.getServerUrl();
                // "/+$" removes every trailing slash, so a value ending in "//" loses both and
                // callers can append "/path" without doubling.
                if (u != null && !u.isEmpty()) return u.replaceAll("/+$", "");
            }
        } catch (Throwable ignored) { /* fall through */ }
        // 绝对兜底 — 没有 server.url 时回落到主站
        return "https://karting.example";
    }

    /**
     * 清理本机导出缓存：外部 Movies/kartlog/、exports/ 与内部 files/exports/ 下的 .mp4。
     *
     * 不覆盖 Movies/RaceLog/ —— 那是用户主动可见的相册，不属于"缓存"。
     *
     * 返回: { deletedCount: number, freedBytes: number }
     */
    @PluginMethod
    public void clearExportCache(PluginCall call) {
        // The context is captured on the calling thread and handed to the worker.
        Context ctx = getContext();
        if (ctx == null) { call.reject("无 context"); return; }
        executor.execute(() -> runClearExportCache(ctx, call));
    }

    /**
     * Sums deletions over up to three directories and resolves the totals; an unexpected throw
     * rejects with its message or a fixed text.
     */
    private void runClearExportCache(Context ctx, PluginCall call) {
        try {
            // stats[0] = 删除个数，stats[1] = 释放字节数
            long[] stats = new long[2];
            // A null movies dir (external storage unavailable) skips the external locations. The
            // internal exports/ directory is still cleared.
            File moviesDir = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (moviesDir != null) {
                clearMp4Dir(new File(moviesDir, "kartlog"), stats);
                clearMp4Dir(new File(ctx.getExternalFilesDir(null), "exports"), stats);
            }
            // The internal exports/ directory is cleared whether or not external storage exists.
            clearMp4Dir(new File(ctx.getFilesDir(), "exports"), stats);
            JSObject ret = new JSObject();
            ret.put("deletedCount", stats[0]);
            ret.put("freedBytes", stats[1]);
            Log.i(TAG, "clearExportCache deleted " + stats[0] + " files, freed " + stats[1] / 1024 / 1024 + "MB");
            call.resolve(ret);
        } catch (Throwable e) {
            Log.e(TAG, "clearExportCache failed", e);
            call.reject(e.getMessage() != null ? e.getMessage() : "clearExportCache failed");
        }
    }

    /**
     * Missing paths and non-directories are skipped silently, and a null listFiles result (I/O
     * error) is treated as empty.
     */
    private void clearMp4Dir(File dir, long[] stats) {
        if (dir == null || !dir.isDirectory()) return;
        // Only direct children are listed; subdirectories are not descended into.
        File[] files = dir.listFiles(new DispatchingFileFilter(0));
        if (files == null) return;
        for (File f : files) {
            // The length is read before deleting, since a deleted file reports 0, and it is
            // counted only when delete() succeeds.
            long len = f.length();
            if (f.delete()) {
                stats[0] += 1;
                stats[1] += len;
            }
        }
    }

    /** DispatchingFileFilter mode 0: the export files that clearExportCache deletes. */
    static boolean acceptOverlayFile(File dir, String name) {
        // The suffix test is case-sensitive, so a file named "clip.MP4" is not matched and
        // survives clearing.
        return name.endsWith(".mp4");
    }

    /**
     * 抽取视频里的 GPS 元数据轨，base64 返回。
     * 先用 MediaExtractor 找 gpmd 轨；找不到时退到 mp4 box 手动解析，再退到 DJI djmd。
     *
     * 入参：
     *   - inputVideoUri (string, required)  content:// 或 file:// 路径
     *
     * Resolve 返回：
     *   - rawDataBase64   (string)  轨道拼接后的 raw 字节 base64
     *   - format          (string)  仅 DJI 路径返回 "dji"
     *   - durationS       (number)  各轨中最长时长（秒）
     *   - fileSizeBytes   (number)  源 mp4 字节数
     *   - nSamples        (number)  gpmd 轨道 sample 数（box 解析 / DJI 路径为 -1）
     *   - creationDateIso (string)  视频创建时间（可缺）
     *
     * Reject:
     *   - "no_gpmd_track"   视频不含可识别的 GPS 轨
     *   - 其他 .getMessage()
     */
    @PluginMethod
    public void extractGpmf(PluginCall call) {
        // Whitespace-only input is rejected like a missing URI before any extractor work.
        String inputUri = call.getString("inputVideoUri");
        if (inputUri == null || inputUri.trim().isEmpty()) {
            call.reject("inputVideoUri 必填");
            return;
        }
        Log.i(TAG, "extractGpmf() invoked: " + inputUri);
        Context ctx = getContext();
        if (ctx == null) { call.reject("无 application context"); return; }
        // Extraction can read a whole metadata track into memory, so it runs on the shared worker
        // thread.
        executor.execute(() -> runExtractGpmf(inputUri, ctx, call));
    }

    /**
     * Tries MediaExtractor first, then the raw box reader, then extractRawLengthPrefixed,
     * resolving with the first non-empty result; the extractor and descriptor are released in
     * finally on every path.
     */
    private static void runExtractGpmf(String inputUri, Context ctx, PluginCall call) {
        MediaExtractor extractor = new MediaExtractor();
        ParcelFileDescriptor pfd = null;
        try {
            Uri uri = Uri.parse(inputUri);
            String scheme = uri.getScheme();
            if (scheme != null && !"file".equals(scheme)) {
                pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    call.reject("openFileDescriptor null");
                    return;
                }
                extractor.setDataSource(pfd.getFileDescriptor());
            } else {
                extractor.setDataSource(uri.getPath());
            }
            // Every track is inspected: the loop records the longest duration across all tracks
            // even after the metadata track has been found.
            int trackCount = extractor.getTrackCount();
            Log.i(TAG, "extractGpmf: " + trackCount + " tracks total");
            long fileSize = 0L;
            long durationUs = 0L;
            int gpmdTrack = -1;
            for (int t = 0; t < trackCount; t++) {
                MediaFormat fmt = extractor.getTrackFormat(t);
                String mime = fmt.getString("mime");
                // 把轨道的全部字段拼成一行，便于日志排查和按字段匹配
                StringBuilder fields = new StringBuilder();
                // MediaFormat.getKeys() needs API 29; on older releases the outer catch leaves
                // only "mime=..." in the text, so field matching then sees just the MIME type.
                try {
                    for (String key : fmt.getKeys()) {
                        try {
                            // Only string, integer and long values are printed; float, buffer and
                            // other types appear as "?".
                            Object value = fmt.getValueTypeForKey(key) == MediaFormat.TYPE_STRING
                                    ? fmt.getString(key)
                                    : fmt.getValueTypeForKey(key) == MediaFormat.TYPE_INTEGER
                                    ? Integer.valueOf(fmt.getInteger(key))
                                    : fmt.getValueTypeForKey(key) == MediaFormat.TYPE_LONG
                                    ? Long.valueOf(fmt.getLong(key)) : "?";
                            fields.append(key);
                            fields.append('=');
                            fields.append(value);
                            fields.append(' ');
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable e) {
                    fields.append("mime=");
                    fields.append(mime);
                }
                Log.i(TAG, "  track[" + t + "] " + fields);
                // durationUs keeps the maximum across tracks, and stays 0 if no track reports a
                // duration.
                if (fmt.containsKey("durationUs")) {
                    long trackDurationUs = fmt.getLong("durationUs");
                    if (trackDurationUs > durationUs) {
                        durationUs = trackDurationUs;
                    }
                }
                // The first track whose MIME contains "gpmd" in any case wins; failing that, the
                // text of all its keys and values is searched for "gpmd"; later tracks never
                // replace an earlier match.
                if (gpmdTrack < 0) {
                    if (mime != null && mime.toLowerCase().contains("gpmd")) {
                        Log.i(TAG, "  match by mime: " + mime);
                    } else {
                        if (!fields.toString().toLowerCase().contains("gpmd")) {
                            continue;
                        }
                        Log.i(TAG, "  match by field: " + fields);
                    }
                    gpmdTrack = t;
                }
            }

            if (gpmdTrack < 0) {
                Log.i(TAG, "extractGpmf: MediaExtractor 未识别 gpmd, 退到 mp4 box 手动解析");
                // This fallback resolves without creationDateIso, with nSamples -1 and durationS
                // taken from the track scan above.
                byte[] boxBytes = AppUtils.readGpmdFromUri(ctx, Uri.parse(inputUri));
                if (boxBytes != null && boxBytes.length != 0) {
                    try {
                        // A size lookup failure only leaves fileSizeBytes at 0.
                        fileSize = readSourceSize(ctx, inputUri);
                    } catch (Throwable ignored) {}
                    JSObject ret = new JSObject();
                    ret.put("rawDataBase64", Base64.encodeToString(boxBytes, Base64.NO_WRAP));
                    ret.put("durationS", durationUs / 1E06);
                    ret.put("fileSizeBytes", fileSize);
                    ret.put("nSamples", -1);
                    call.resolve(ret);
                    return;
                }
                // The last fallback adds format "dji" and, when readable, creationDateIso, so JS
                // can choose the matching parser.
                byte[] djiBytes = DjiGpsExtractor.extractRawLengthPrefixed(ctx, Uri.parse(inputUri));
                if (djiBytes != null && djiBytes.length > 0) {
                    Log.i(TAG, "extractGpmf: gpmd 无, DJI djmd 命中 " + djiBytes.length + " bytes");
                    try {
                        fileSize = readSourceSize(ctx, inputUri);
                    } catch (Throwable ignored) {}
                    JSObject ret = new JSObject();
                    ret.put("format", "dji");
                    ret.put("rawDataBase64", Base64.encodeToString(djiBytes, Base64.NO_WRAP));
                    ret.put("durationS", durationUs / 1E06);
                    ret.put("fileSizeBytes", fileSize);
                    ret.put("nSamples", -1);
                    String creationIso = readMp4CreationIso(ctx, Uri.parse(inputUri));
                    if (creationIso != null) {
                        ret.put("creationDateIso", creationIso);
                    }
                    call.resolve(ret);
                    return;
                }
                // Code and message are both "no_gpmd_track", letting JS test the code instead of
                // the text.
                call.reject("no_gpmd_track", "no_gpmd_track");
                return;
            }

            extractor.selectTrack(gpmdTrack);
            ByteArrayOutputStream collected = new ByteArrayOutputStream(1 << 20);
            // Each sample is read whole into this 2 MB buffer; samples are appended back to back
            // into the collected stream with no separators.
            ByteBuffer buffer = ByteBuffer.allocate(1 << 21);
            int nSamples = 0;
            while (true) {
                ((Buffer) buffer).clear();
                int sampleSize = extractor.readSampleData(buffer, 0);
                // readSampleData returns a negative size once the selected track is exhausted,
                // which ends the loop.
                if (sampleSize < 0) break;
                byte[] sample = new byte[sampleSize];
                buffer.get(sample, 0, sampleSize);
                collected.write(sample);
                nSamples++;
                // advance() moves to the next sample of the selected track only; skipping it would
                // reread the same sample forever.
                extractor.advance();
            }
            byte[] raw = collected.toByteArray();
            Log.i(TAG, "extractGpmf: " + nSamples + " samples, " + raw.length + " bytes");
            String rawBase64 = Base64.encodeToString(raw, Base64.NO_WRAP);

            String creationIso;
            try {
                // A separate retriever is used because MediaExtractor does not expose the
                // container creation date.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    if ("file".equals(uri.getScheme())) {
                        mmr.setDataSource(uri.getPath());
                    } else {
                        // The metadata descriptor is closed right after setDataSource while the
                        // main pfd stays open for the size lookup.
                        ParcelFileDescriptor metaPfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
                        if (metaPfd != null) {
                            mmr.setDataSource(metaPfd.getFileDescriptor());
                            metaPfd.close();
                        }
                    }
                    String dateStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    Matcher m;
                    // The pattern takes four year digits and two digits each for month, day, hour,
                    // minute and second, allowing one non-digit between the parts; the digits are
                    // copied as they are with ".000Z" appended, with no time-zone conversion.
                    if (dateStr != null && !dateStr.isEmpty()
                            && (m = Pattern.compile("(\\d{4})\\D?(\\d{2})\\D?(\\d{2})T(\\d{2})\\D?(\\d{2})\\D?(\\d{2})")
                            .matcher(dateStr)).find()) {
                        creationIso = m.group(1) + "-" + m.group(2) + "-" + m.group(3) + "T"
                                + m.group(4) + ":" + m.group(5) + ":" + m.group(6) + ".000Z";
                    } else {
                        creationIso = null;
                    }
                } finally {
                    try { mmr.release(); } catch (Throwable ignored) {}
                }
            } catch (Throwable e) {
                // Failure here only drops creationDateIso; the samples are still returned.
                Log.w(TAG, "creation_time read failed: " + e.getMessage());
                creationIso = null;
            }
            Log.i(TAG, "extractGpmf: creation_time = " + creationIso);

            JSObject ret = new JSObject();
            ret.put("rawDataBase64", rawBase64);
            ret.put("durationS", durationUs / 1E06);
            try {
                // With a descriptor its stat size is used, otherwise the local file length; a
                // failure leaves the earlier value of 0.
                fileSize = pfd != null ? pfd.getStatSize() : new File(uri.getPath()).length();
            } catch (Throwable ignored) {}
            ret.put("fileSizeBytes", fileSize);
            ret.put("nSamples", nSamples);
            if (creationIso != null) {
                ret.put("creationDateIso", creationIso);
            }
            call.resolve(ret);
        } catch (Throwable e) {
            Log.e(TAG, "extractGpmf failed", e);
            String msg = e.getMessage();
            // Same wrapping as the other workers so JS always gets a message.
            call.reject(msg != null ? msg : e.getClass().getSimpleName(), (Exception) (e instanceof Exception ? e : new Exception(e)));
        } finally {
            // The extractor is released before the descriptor it reads from is closed.
            try { extractor.release(); } catch (Throwable ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
        }
    }

    /** 源文件字节数：file:// 直接取 File.length()，其余走 ParcelFileDescriptor.getStatSize()。*/
    private static long readSourceSize(Context ctx, String inputUri) throws IOException {
        if ("file".equals(Uri.parse(inputUri).getScheme())) {
            return new File(Uri.parse(inputUri).getPath()).length();
        }
        ParcelFileDescriptor sizePfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(inputUri), "r");
        // A null descriptor gives 0; getStatSize can also report -1 when the descriptor is not a
        // regular file, and that value is returned as is.
        long size = sizePfd != null ? sizePfd.getStatSize() : 0L;
        if (sizePfd != null) {
            sizePfd.close();
        }
        return size;
    }

    // ======= LiveDashboard 工具方法 =======

    /** 读文件全文 UTF-8。file size > 0 检查 + 64MB 上限（防 OOM）。*/
    private static String readFileUtf8(File src) throws Exception {
        // The size is checked before allocating so the byte array never exceeds 64 MB and an empty
        // file is refused.
        long fileSize = src.length();
        if (fileSize <= 0 || fileSize > 64L * 1024 * 1024) {
            throw new Exception("vbo size invalid: " + fileSize);
        }
        byte[] buf = new byte[(int) fileSize];
        try (FileInputStream fis = new FileInputStream(src)) {
            int read = 0;
            // read() may return fewer bytes than requested, so the loop repeats until the buffer
            // is full or the stream ends.
            while (read < buf.length) {
                int n = fis.read(buf, read, buf.length - read);
                if (n <= 0) break;
                read += n;
            }
        }
        // Invalid UTF-8 sequences are replaced with U+FFFD by the String constructor rather than
        // throwing.
        return new String(buf, StandardCharsets.UTF_8);
    }

    /** ContentResolver insert MediaStore (写入 Movies/RaceLog/ 子目录)。*/
    private static Uri publishToMediaStore(Context ctx, File src) throws IOException {
        // Makes a gallery copy of src and returns its content URI; throws on insert or stream
        // failure, which export() treats as non-fatal.
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, src.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // From API 29 the pending flag hides the video until the copy completes; older releases
        // get an absolute DATA path with the folder created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/RaceLog");
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        } else {
            // Android 9 及以下没有 RELATIVE_PATH，写到物理路径
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "RaceLog");
            if (!dir.exists()) dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, src.getName()).getAbsolutePath());
        }
        // The content URI must match the branch above: the primary external volume URI from API
        // 29, the legacy EXTERNAL_CONTENT_URI before that.
        Uri out = cr.insert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (out == null) throw new IllegalStateException("MediaStore.insert 返回 null");
        // Both streams close before IS_PENDING is cleared, so the gallery never shows a partial
        // file.
        try (OutputStream os = cr.openOutputStream(out);
             FileInputStream in = new FileInputStream(src)) {
            if (os == null) throw new IllegalStateException("openOutputStream null");
            byte[] buf = new byte[1 << 18];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            os.flush();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.Video.Media.IS_PENDING, 0);
            cr.update(out, done, null, null);
        }
        // The returned URI addresses the MediaStore row, not the app-private file.
        return out;
    }

    /**
     * 读一个 MP4/MOV 的创建时间 → ISO 8601 UTC（"yyyy-MM-ddTHH:mm:ss.000Z"）。
     * 失败 / 没 metadata 返 null。
     */
    private static String readMp4CreationIso(Context ctx, Uri uri) {
        // Same date pattern and formatting as runExtractGpmf, used for the fallback path that has
        // no extractor of its own.
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;
        try {
            if ("file".equals(uri.getScheme())) {
                mmr.setDataSource(uri.getPath());
            } else {
                pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
                // A null descriptor means the provider could not open the URI; finally still
                // releases the retriever.
                if (pfd == null) return null;
                mmr.setDataSource(pfd.getFileDescriptor());
            }
            String dateStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DATE);
            if (dateStr == null || dateStr.isEmpty()) return null;
            // 规整成 ISO 8601
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d{4})\\D?(\\d{2})\\D?(\\d{2})T(\\d{2})\\D?(\\d{2})\\D?(\\d{2})")
                .matcher(dateStr);
            // When the metadata text does not match the pattern the method falls through and
            // returns null.
            if (m.find()) {
                return m.group(1) + "-" + m.group(2) + "-" + m.group(3) + "T"
                    + m.group(4) + ":" + m.group(5) + ":" + m.group(6) + ".000Z";
            }
        } catch (Throwable e) {
            Log.w(TAG, "readMp4CreationIso failed: " + e.getMessage());
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
            // The descriptor is closed only after the retriever is released, since the retriever
            // reads through it.
            if (pfd != null) try { pfd.close(); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * 自动算同步偏移 = mp4 creation_time 的当日 UTC 秒数 − vboFirstUtc。
     *
     * 解析失败 / mp4 无元数据 → 返回 NaN（调用方自行处理）。
     *
     * @param ctx       export() 的 ctx
     * @param mp4Uri    输入视频 URI（SAF content:// 或 file://）
     * @param vboFirstUtc  overlay 里记录的首帧 UTC 时间（秒）
     */
    private static double autoComputeSyncOffset(Context ctx, String mp4Uri, double vboFirstUtc) {
        // Opens the video like readMp4CreationIso, except that a null scheme is also treated as a
        // local path here.
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;
        try {
            Uri uri = Uri.parse(mp4Uri);
            String s = uri.getScheme();
            if (s == null || "file".equals(s)) {
                mmr.setDataSource(uri.getPath());
            } else {
                pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return Double.NaN;
                mmr.setDataSource(pfd.getFileDescriptor());
            }
            String dateStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DATE);
            if (dateStr == null || dateStr.isEmpty()) {
                Log.w(TAG, "METADATA_KEY_DATE 缺失");
                // NaN tells export() to keep its zero offset.
                return Double.NaN;
            }
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d{4})\\D?(\\d{2})\\D?(\\d{2})T(\\d{2})\\D?(\\d{2})\\D?(\\d{2})")
                .matcher(dateStr);
            if (!m.find()) {
                Log.w(TAG, "无法 parse METADATA_KEY_DATE: " + dateStr);
                return Double.NaN;
            }
            // 只取时分秒：当日 UTC 秒数
            int h = Integer.parseInt(m.group(4));
            int mi = Integer.parseInt(m.group(5));
            int sc = Integer.parseInt(m.group(6));
            // Example: a creation time of 10:15:02 gives 36,902 s; with vboFirstUtc 36,890.5 the
            // offset is 11.5 s.
            return mi * 60 + h * 3600 + sc - vboFirstUtc;
        } catch (Throwable t) {
            Log.w(TAG, "autoComputeSyncOffset failed", t);
            return Double.NaN;
        } finally {
            // Release and close run on every return path, including the NaN returns above.
            try { mmr.release(); } catch (Exception ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
        }
    }

}
