/*
 * Handles the update dialog's confirm button by trying up to three routes in order. It reads which
 * package installed this app and, for a fixed list of store installers, opens that store's detail
 * page through its URI scheme. If there is no match, or the store cannot be opened, it turns to
 * downloadUrl. A URL that does not point at an .apk opens in the browser. An .apk URL first causes
 * older update files to be deleted, then is queued with DownloadManager, and a
 * DownloadCompleteReceiver is registered to install the file when it finishes. Every failure is
 * logged, and the click then simply ends.
 */
package app.client;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import cn.drasano.karting.MainActivity;

import java.io.File;

/**
 * 更新弹窗「立即更新」按钮:优先跳转应用商店,否则下载 APK 或打开下载页
 */
public final class StoreUpdateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String downloadUrl;
    public final String versionName;

    public StoreUpdateClickListener(MainActivity activity, String downloadUrl, String versionName) {
        this.activity = activity;
        this.downloadUrl = downloadUrl;
        this.versionName = versionName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String installerPkg = null;
        try {
            android.content.pm.PackageManager pm = activity.getPackageManager();
            String selfPkg = activity.getPackageName();
            // getInstallSourceInfo replaces the deprecated call from API 30 on; either call can
            // throw, which leaves installerPkg null and skips the store step.
            installerPkg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? pm.getInstallSourceInfo(selfPkg).getInstallingPackageName()
                    : pm.getInstallerPackageName(selfPkg);
        } catch (Throwable ignored) {}
        android.util.Log.i("UpdateChecker", "startUpdateFlow installer=" + installerPkg);

        // 按安装来源商店走深链(直达详情页)
        String pkg = activity.getPackageName();
        String deepLink = null;
        if (installerPkg != null) {
            // Installers not in this list, including a null installer for a manually installed
            // APK, leave deepLink null and fall through to the download route; two pairs of
            // installer names share a scheme through case fall-through.
            switch (installerPkg) {
                case "com.android.vending":               deepLink = "market://details?id=" + pkg; break;
                case "com.xiaomi.market":                 deepLink = "mimarket://details?id=" + pkg; break;
                case "com.huawei.appmarket":              deepLink = "appmarket://details?id=" + pkg; break;
                case "com.oppo.market":
                case "com.heytap.market":                 deepLink = "oppomarket://details?packagename=" + pkg; break;
                case "com.vivo.appstore":
                case "com.bbk.appstore":                  deepLink = "vivomarket://details?id=" + pkg; break;
                case "com.tencent.android.qqdownloader":  deepLink = "tmast://appdetails?pname=" + pkg; break;
                default: break;
            }
        }
        if (deepLink != null) {
            // If no app handles the store scheme, startActivity throws; the catch logs it and
            // continues to the download route instead of returning.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            } catch (Throwable error) {
                android.util.Log.w("UpdateChecker", "store deeplink failed, fall through to download", error);
            }
        }

        // 无已知商店来源或商店跳转失败 → 下载 APK 升级
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            android.util.Log.w("UpdateChecker", "no downloadUrl, cannot self-update");
            return;
        }
        // The URL counts as an APK only if it ends in .apk or contains .apk followed by a query:
        // "a.apk?t=1" is downloaded, while "/download" or "a.apk#x" opens in the browser.
        if (!downloadUrl.endsWith(".apk") && !downloadUrl.contains(".apk?")) {
            // downloadUrl 是 H5 页面(而非 .apk)→ 走系统浏览器打开让用户自己下
            android.util.Log.i("UpdateChecker", "downloadUrl is H5 page (not .apk), open in browser");
            try {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(browser);
            } catch (Throwable e) {
                android.util.Log.w("UpdateChecker", "open browser failed", e);
            }
            return;
        }
        try {
            // 清理旧的安装包
            File downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir can return null when storage is unavailable, which skips the
            // cleanup; delete results are ignored, so an undeletable file is simply left.
            if (downloadDir != null && downloadDir.exists()) {
                File[] files = downloadDir.listFiles(new ApkFilenameFilter());
                if (files != null) {
                    for (File f : files) {
                       f.delete();
                    }
                }
            }
            // For versionName "1.0.7" the file is karting-update-v1.0.7.apk, and for null it is
            // karting-update-vlatest.apk; both match ApkFilenameFilter, so the next update deletes
            // them.
            String fileName = "karting-update-v" + (versionName != null ? versionName : "latest") + ".apk";
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            // The title and description are escaped non-ASCII text shown in the download
            // notification.
            request.setTitle("\u5708\u901f\u672c v" + versionName);
            request.setDescription("\u4e0b\u8f7d\u66f4\u65b0\u4e2d...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // 文件名带版本号
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            // The destination set above must match what DownloadCompleteReceiver rebuilds, because
            // it finds the file from the same directory type and fileName; the MIME type marks the
            // file as an installable package.
            request.setMimeType("application/vnd.android.package-archive");
            
            long id = dm.enqueue(request);
            // The receiver is registered only after enqueue returns its id; it unregisters itself
            // when the matching broadcast arrives, and not before.
            DownloadCompleteReceiver receiver = new DownloadCompleteReceiver(id, activity, fileName);
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From Android 13 the export flag is passed explicitly; it is exported because the
            // completion broadcast comes from the system download service, not from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
        } catch (Throwable error) {
            android.util.Log.w("UpdateChecker", "downloadAndInstall failed", error);
        }
    }
}
