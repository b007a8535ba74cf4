/*
 * Waits for the download-complete broadcast for a single DownloadManager id and unregisters itself
 * on the first match. It then queries that download's status and, on success, rebuilds the file
 * path from the activity's external Downloads directory and fileName and passes it to
 * AppUtils.triggerInstall. Broadcasts for other ids are ignored, and a failed download is only
 * logged.
 */
package app.client;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import app.util.AppUtils;

import cn.drasano.karting.MainActivity;

import java.io.File;

/**
 * APK 下载完成/安装器
 */
public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final long downloadId;
    public final MainActivity activity;
    public final String fileName;

    public DownloadCompleteReceiver(long downloadId, MainActivity activity, String fileName) {
        this.downloadId = downloadId;
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the id extra yields -1, which is then compared like any other id;
        // the unregister that follows a match is wrapped because unregistering a receiver that is
        // not registered throws.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // 只对当前任务响应
        if (id != downloadId) return;
        // 避免重复触发
        try { context.unregisterReceiver(this); } catch (Throwable ignored) {}
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // query can return null or an empty cursor, for example when the download entry was
        // removed; in both cases nothing happens.
        Cursor cursor = dm.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int statusIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(statusIdx);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // This path must match the destination set when the download was enqueued:
                        // the same Downloads directory type and the same fileName.
                        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                        AppUtils.triggerInstall(context, file);
                    } else {
                        // 失败不阻塞用户
                        android.util.Log.w("UpdateChecker", "download failed, status=" + status);
                    }
                }
            } finally { cursor.close(); }
        }
    }
}
