/*
 * Runs on the UI thread after the WebView renderer is lost and does one of two things chosen by
 * the caller: it recreates MainActivity, or it shows a long toast in English or Chinese. Any error
 * from either path is discarded, so this step cannot itself crash the app.
 */
package app.client;

import android.widget.Toast;

import cn.drasano.karting.MainActivity;

/**
 * 渲染进程退出后在 UI 线程执行:recreate Activity,或提示用户。
 *
 * 🛡️ 全程 try-catch
 */
public final class RenderFailureNotifier implements Runnable {
    public final MainActivity activity;
    public final boolean recreate;

    public RenderFailureNotifier(MainActivity activity, boolean recreate) {
        this.activity = activity;
        this.recreate = recreate;
    }

    @Override
    public void run() {
        try {
            if (recreate) {
                activity.recreate();  // 销毁并重建 MainActivity,WebView 全新
            } else {
                // 熔断时显示 Toast 告知用户,不再尝试 recreate,避免无限循环。
                String lang = MainActivity.getSystemLanguage(activity.getResources());
                // Only the language "en" gets the English message; every other language gets the
                // Chinese one.
                String msg = "en".equals(lang)
                        ? "Page render failed. Please check your network or restart the app."
                        : "页面渲染异常，请检查网络或重启 App";
                android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_LONG).show();
            }
        } catch (Throwable t) {
        }
    }
}
