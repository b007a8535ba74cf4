/*
 * Dispatches a privacy-dialog button by the action code given at construction and ignores which
 * button Android reports. Code 0 records consent under privacy_consent_v1 and opens the main
 * activity, 1 shows the consent dialog again, and any other value closes this activity, together
 * with those below it in the task, through finishAffinity.
 */
package app.client;

import android.content.Context;
import android.content.DialogInterface;

import cn.drasano.karting.PrivacyConsentActivity;

/**
 * 隐私弹窗按钮处理器。
 */
public final class PrivacyClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final PrivacyConsentActivity activity;

    public PrivacyClickListener(PrivacyConsentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // apply() writes asynchronously, so launching the main activity does not wait for
                // disk.
                activity.getSharedPreferences("kt_app_prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("privacy_consent_v1", true).apply();
                activity.launchMainActivity();
                return;
            case 1:
                activity.showConsentDialog();
                return;
            default:
                activity.finishAffinity();
        }
    }
}
