/*
 * Dialog button listener whose kind decides its role. Kinds 0 and 1 forward the click and the
 * stored consent flag to the AnalysisActivity reject-dialog retry and cancel handlers. Any other
 * kind opens a second, non-cancelable confirmation dialog on a PrivacyConsentActivity. In that
 * dialog the consent flag only selects the language of the texts: English when true and Chinese
 * when false.
 */
package cn.drasano.videooverlay;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import appcompat.DialogBuilder;
import appcompat.DialogParams;
import cn.drasano.karting.PrivacyConsentActivity;
import app.client.PrivacyClickListener;

public final class ConsentDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;
    /**
     * Passed straight through in kinds 0 and 1; in the default kind it only chooses between the
     * English and Chinese texts.
     */
    public final boolean consent;

    public ConsentDialogListener(AppCompatActivity activity, boolean consent, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.consent = consent;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        switch (kind) {
            case 0:
                AnalysisActivity.onRejectDialogRetry((AnalysisActivity) activity, consent, dlg, which);
                return;
            case 1:
                AnalysisActivity.onRejectDialogCancel((AnalysisActivity) activity, consent, dlg, which);
                return;
            default: {
                // The activity must be a PrivacyConsentActivity here, or this cast fails.
                PrivacyConsentActivity activityInstance = (PrivacyConsentActivity) activity;
                DialogBuilder builder = new DialogBuilder(activityInstance)
                        .setTitle(consent ? "Are you sure?" : "确认不同意？");
                String message;
                if (consent) {
                    message = "Without your consent we cannot provide the service. The app will exit.";
                } else {
                    message = "不同意隐私政策将无法使用圈速本的功能，App 将退出。您仍可稍后再来。";
                }
                DialogParams params = builder.params;
                params.message = message;
                params.cancelable = false;
                String positiveText = consent ? "Re-read" : "再看看";
                // Code 1 is attached to the positive (re-read) button and code 2 to the negative
                // (exit) button; PrivacyClickListener decides what each code does.
                PrivacyClickListener positiveListener = new PrivacyClickListener(activityInstance, 1);
                params.positiveText = positiveText;
                params.positiveListener = positiveListener;
                String negativeText = consent ? "Exit" : "退出应用";
                PrivacyClickListener negativeListener = new PrivacyClickListener(activityInstance, 2);
                params.negativeText = negativeText;
                params.negativeListener = negativeListener;
                // Every params field is assigned before create, which builds the dialog.
                builder.create().show();
                return;
            }
        }
    }
}
