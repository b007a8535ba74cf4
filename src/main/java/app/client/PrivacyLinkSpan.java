/*
 * Makes a span of the consent text open url in whichever app handles ACTION_VIEW. Any failure,
 * such as no app able to handle the link, is swallowed, so tapping the link never crashes the
 * dialog.
 */
package app.client;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.drasano.karting.PrivacyConsentActivity;

/**
 * 隐私弹窗链接跳转器。
 */
public final class PrivacyLinkSpan extends ClickableSpan {
    public final PrivacyConsentActivity activity;
    public final String url;

    public PrivacyLinkSpan(PrivacyConsentActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }
}
