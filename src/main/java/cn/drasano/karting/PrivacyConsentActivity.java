/*
 * Keeps the user out of MainActivity until a stored privacy-consent flag is set. onCreate reads
 * privacy_consent_v1 from kt_app_prefs and, if it is true, forwards at once through
 * launchMainActivity. Otherwise it shows a dialog that cannot be dismissed by a tap outside it.
 * The dialog text is English when the device language is en and Chinese otherwise, and includes
 * two tappable links built by appendLink. Its two buttons are wired to PrivacyClickListener and
 * ConsentDialogListener, which both receive this activity. launchMainActivity passes the launch
 * intent's data and extras on to MainActivity and closes this screen without animation.
 */
package cn.drasano.karting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import cn.drasano.videooverlay.ConsentDialogListener;

import androidx.appcompat.app.AppCompatActivity;
import compat.AppDialog;
import compat.DialogBuilder;
import compat.DialogParams;

import java.util.Locale;

import app.client.PrivacyClickListener;
import app.client.PrivacyLinkSpan;

/**
 * 首次启动隐私同意弹窗。
 *
 * 已同意（kt_app_prefs[privacy_consent_v1]=true）则直接进入 MainActivity，
 * 否则弹出带《隐私政策》《用户协议》链接的对话框，提供"同意并继续"与"不同意"两个按钮。
 */
public class PrivacyConsentActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 已同意 → 跳主 Activity
        SharedPreferences prefs = getSharedPreferences("kt_app_prefs", MODE_PRIVATE);
        boolean hasConsented = prefs.getBoolean("privacy_consent_v1", false);
        // The flag defaults to false, so a fresh install or cleared app data always leads to the
        // dialog.
        if (hasConsented) {
            launchMainActivity();
            return;
        }

        // 弹警示框
        showConsentDialog();
    }

    public final void showConsentDialog() {
        // Chinese is the default; a missing locale or any failure while reading it keeps isEnglish
        // false.
        boolean isEnglish = false;
        try {
            Locale sysLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sysLocale = getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                sysLocale = getResources().getConfiguration().locale;
            }
            // Only the language part is compared, so en_US and en_GB both select English and every
            // other language gets the Chinese text.
            isEnglish = sysLocale != null && "en".equalsIgnoreCase(sysLocale.getLanguage());
        } catch (Throwable ignored) {}

        String title = isEnglish ? "Welcome to Race Log" : "欢迎使用圈速本";
        String positiveBtn = isEnglish ? "Agree & Continue" : "同意并继续";
        String neutralBtn = isEnglish ? "Decline" : "不同意";

        DialogBuilder builder = new DialogBuilder(this).setTitle(title);

        // 消息内容：合规要点 + 可点击的隐私 / 协议链接
        SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
        if (isEnglish) {
            contentBuilder.append("Please read and agree to our Privacy Policy and Terms of Service before using the app.\n\n");
            contentBuilder.append("We collect only what is necessary when you use the relevant features:\n");
            contentBuilder.append("• Account (email / phone) for sign-in\n");
            contentBuilder.append("• GPS data files & videos you actively upload\n");
            contentBuilder.append("• Device model & OS version (for compatibility & crash diagnostics)\n\n");
            contentBuilder.append("We do NOT collect your contacts, SMS, call logs; do NOT access your real-time location; and integrate NO advertising or third-party analytics SDKs.\n\n");
            contentBuilder.append("Tap \"Agree\" to confirm you have read and accepted: ");
            // Each link is appended at the current end of the builder, so its spans cover exactly
            // its label and none of the plain text around it.
            appendLink(contentBuilder, "Privacy Policy", "https://app.example/privacy");
            contentBuilder.append("  ");
            appendLink(contentBuilder, "Terms of Service", "https://app.example/terms");
        } else {
            contentBuilder.append("感谢使用圈速本（Race Log）！我们非常重视您的个人信息保护。\n\n");
            contentBuilder.append("在使用前，请阅读并同意《隐私政策》和《用户协议》。我们仅在您使用相应功能时收集必要信息：\n");
            contentBuilder.append("• 账号信息（邮箱 / 手机号，用于登录）\n");
            contentBuilder.append("• 您主动上传的 GPS 数据文件与视频\n");
            contentBuilder.append("• 设备型号、系统版本（用于适配与故障诊断）\n\n");
            contentBuilder.append("我们不会收集您的通讯录、短信、通话记录，不会获取您的实时位置，未集成任何广告或第三方统计 SDK。\n\n");
            contentBuilder.append("点击「同意并继续」即表示您已阅读并同意");
            appendLink(contentBuilder, "《隐私政策》", "https://app.example/privacy");
            contentBuilder.append("和");
            appendLink(contentBuilder, "《用户协议》", "https://app.example/terms");
            contentBuilder.append("。");
        }

        // The builder's params are filled in directly. The message is the spannable itself, so the
        // link spans reach the dialog's text view.
        DialogParams params = builder.params;
        params.message = contentBuilder;
        // Together with setCanceledOnTouchOutside(false) below, the dialog is set up so it is not
        // closed without one of its buttons.
        params.cancelable = false;

        // 主按钮：同意
        PrivacyClickListener positiveListener = new PrivacyClickListener(this, 0);
        params.positiveButtonText = positiveBtn;
        params.positiveButtonListener = positiveListener;

        // 次按钮：不同意
        ConsentDialogListener declineListener = new ConsentDialogListener(this, isEnglish, 2);
        params.secondaryButtonText = neutralBtn;
        params.secondaryButtonListener = declineListener;

        AppDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // 让消息里的链接可点击
        TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
        if (msgView != null) msgView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** 追加一段可点击的链接文本，并着色。 */
    public final void appendLink(SpannableStringBuilder builder, String label, String url) {
        // start is taken before the append, so both spans cover exactly the label; e.g. a builder
        // of length 40 plus the 14-character "Privacy Policy" gives spans over 40..54.
        int start = builder.length();
        builder.append(label);
        // EXCLUSIVE_EXCLUSIVE keeps text appended later at either edge, such as the following "和"
        // or spaces, out of the link and its color.
        builder.setSpan(new PrivacyLinkSpan(this, url), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(0xFFEF4444), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public final void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // 透传启动 Intent 的 data 与 extras
        if (getIntent() != null) {
            intent.setData(getIntent().getData());
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
        }
        startActivity(intent);
        // 关闭本 Activity（无转场）
        overridePendingTransition(0, 0);
        finish();
    }
}
