/*
 * Sets up the app's main screen on top of the Capacitor bridge. It installs the splash screen,
 * adds an app marker to the bridge WebView's user agent and sets a custom WebViewClient. When at
 * least 24 hours have passed since the time stored in the update_checker preferences, it runs one
 * StartupTask on a background thread so startup is not held up. getSystemLanguage is a separate
 * helper that returns the lowercase language of the first configured locale, or "zh".
 */
package cn.drasano.karting;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.client.KartingWebViewClient;
import app.client.StartupTask;

public class MainActivity extends BridgeActivity {

    public static int updateCheckCount;
    public static long lastCheckTime;

    // 更新检查频率：每 24 小时最多检查 1 次
    private static final long UPDATE_CHECK_COOLDOWN_MS = 24L * 60 * 60 * 1000;
    private static final String PREF_LAST_CHECK_AT = "last_check_at_ms";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // 安装启动画面：Android 12+ 与低版本各用一种实现
        SplashScreen.installSplashScreen(this);

        // super.onCreate builds the Capacitor bridge, so getBridge() below only works after this
        // call; the androidx splash API has to be installed before it.
        super.onCreate(savedInstanceState);

        // 给 Capacitor 的 WebView 设置自定义 UA 和 WebViewClient
        WebView webView = getBridge().getWebView();
        // Without a WebView, neither the user-agent change nor the update check happens.
        if (webView != null) {
            // 在原有 UA 后面追加 App 标识
            String originalUA = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(originalUA + " KartLogApp/1.0.6");

            webView.setWebViewClient(new KartingWebViewClient(this));

            // ========== 启动时检查更新（后台线程，不阻塞启动） ==========
            SharedPreferences prefs = getSharedPreferences("update_checker", MODE_PRIVATE);
            long lastCheckAt = prefs.getLong(PREF_LAST_CHECK_AT, 0L);
            long now = System.currentTimeMillis();
            // A stored 0 (never checked) always passes, so the first launch checks; e.g. a check
            // 25 hours ago gives 90,000,000 ms ≥ 86,400,000 ms and runs again, while a clock set
            // backwards gives a negative gap and skips it.
            if (now - lastCheckAt >= UPDATE_CHECK_COOLDOWN_MS) {
                // 冷却期已过 → 后台启动一次检查
                ExecutorService updateCheck = Executors.newSingleThreadExecutor();
                // The task gets the same prefs instance; nothing in this method writes
                // PREF_LAST_CHECK_AT.
                updateCheck.execute(new StartupTask(this, 4, prefs));
                // The worker thread ends once the check has run.
                updateCheck.shutdown();
            }
        }
    }

    /**
     * 获取系统语言代码（小写），无法获取时返回 "zh"。
     * 直接从 Resources 解析。
     */
    public static String getSystemLanguage(Resources res) {
        try {
            if (res == null) res = Resources.getSystem();
            Locale locale;
            // API 24 and later expose a locale list, and its first entry is the top preference;
            // older versions only have the single deprecated locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = res.getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = res.getConfiguration().locale;
            }
            String lang = locale != null ? locale.getLanguage() : null;
            // E.g. a zh_CN locale yields "zh"; a null locale or any exception while reading the
            // configuration also falls back to "zh".
            return lang != null ? lang.toLowerCase(Locale.ROOT) : "zh";
        } catch (Throwable t) {
            return "zh";
        }
    }

}
