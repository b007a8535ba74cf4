/*
 * Handles the update dialog's "later" button by storing the given versionCode as
 * dismissed_version_code in the update_checker preferences, overwriting any earlier value.
 */
package app.client;

import android.content.Context;
import android.content.DialogInterface;

import cn.drasano.karting.MainActivity;

/**
 * 更新弹窗「稍后」按钮
 */
public final class DismissUpdateListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int versionCode;

    public DismissUpdateListener(MainActivity activity, int versionCode) {
        this.activity = activity;
        this.versionCode = versionCode;
    }

    /**
     * apply() writes asynchronously, so the click returns without waiting for disk, and the value
     * stored is exactly what the caller passed in.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 用户点「稍后」→ 持久化 dismissedVersionCode
        activity.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
                .edit().putInt("dismissed_version_code", versionCode).apply();
    }
}
