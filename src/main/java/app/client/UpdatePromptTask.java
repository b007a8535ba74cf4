/*
 * When run, shows an update dialog unless the activity is finishing or destroyed. The language
 * comes from the first configured locale and defaults to "zh"; only "en" gets English text. The
 * confirm button passes downloadUrl and latestVersion to StoreUpdateClickListener, the "later"
 * button passes dismissedVersionCode to DismissUpdateListener, and any failure is only logged.
 */
package app.client;

import android.app.AlertDialog;
import android.os.Build;

import cn.drasano.karting.MainActivity;

import java.util.Locale;

/**
 * 弹出更新提示对话框
 */
public final class UpdatePromptTask implements Runnable {
    public final MainActivity activity;
    public final String latestVersion;
    public final String downloadUrl;
    public final int dismissedVersionCode;

    public UpdatePromptTask(MainActivity activity, String latestVersion, String downloadUrl, int dismissedVersionCode) {
        this.activity = activity;
        this.latestVersion = latestVersion;
        this.downloadUrl = downloadUrl;
        this.dismissedVersionCode = dismissedVersionCode;
    }

    @Override
    public void run() {
        try {
            // Showing a dialog on a finishing or destroyed activity fails with a bad window token,
            // so the prompt is dropped instead.
            if (activity.isFinishing() || activity.isDestroyed()) {
                android.util.Log.i("UpdateChecker", "skip prompt: activity finishing/destroyed");
                return;
            }
            String lang = "zh";
            try {
                // getLocales exists from API 24; older releases use the deprecated locale field,
                // and any lookup failure keeps the "zh" default.
                Locale locale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        ? activity.getResources().getConfiguration().getLocales().get(0)
                        : activity.getResources().getConfiguration().locale;
                if (locale != null && locale.getLanguage() != null) {
                    // Lowercasing with Locale.ROOT keeps the comparison with "en" free of
                    // locale-specific case rules.
                    lang = locale.getLanguage().toLowerCase(Locale.ROOT);
                }
            } catch (Throwable ignore) {}
            final boolean isEn = "en".equals(lang);
            final String title = isEn ? "Update Available" : "\u53d1\u73b0\u65b0\u7248\u672c";
            // The current version is fixed text, v1.0.6; for latestVersion "1.0.7" the English
            // message reads "Current: v1.0.6" and "Latest: v1.0.7" on two lines.
            final String msg = isEn
                    ? "Current: v1.0.6\nLatest: v" + latestVersion
                    : "\u5f53\u524d\u7248\u672c: v1.0.6\n\u6700\u65b0\u7248\u672c: v" + latestVersion;
            final String btnUpdate = isEn ? "Update Now" : "\u7acb\u5373\u66f4\u65b0";
            final String btnLater = isEn ? "Later" : "\u7a0d\u540e";

            // Because the dialog is cancelable, back or an outside tap closes it without calling
            // either listener, so nothing is stored and no update starts.
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(btnUpdate, new StoreUpdateClickListener(activity, downloadUrl, latestVersion))
                    .setNegativeButton(btnLater, new DismissUpdateListener(activity, dismissedVersionCode))
                    .show();
        } catch (Throwable error) {
            // 弹窗失败仅打告警
            android.util.Log.w("UpdateChecker", "promptUpdate failed", error);
        }
    }
}
