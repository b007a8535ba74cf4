/*
 * Extends the Capacitor bridge's WebViewClient to watch main-frame failures on the app's own https
 * origin. A network error is reported on a new thread through ClientErrorReporter and then
 * replaced by a locally built, bilingual fallback page with a reload button. A 5xx response is
 * only reported. When the renderer process dies, the event is reported, counters shared through
 * MainActivity statics choose between recreating the activity and showing a toast, and true is
 * returned so the app is not killed. Each override calls the superclass first, so the bridge's own
 * handling still runs.
 */
package app.client;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cn.drasano.karting.MainActivity;

import com.getcapacitor.BridgeWebViewClient;

/**
 * WebViewClient implementation for handling web view navigation and errors
 */
public final class KartingWebViewClient extends BridgeWebViewClient {
    public final MainActivity activity;
    /**
     * Fixed version string sent as app_version in every report, not read from the package;
     * UpdatePromptTask shows the same v1.0.6 text, so the two must be changed together.
     */
    public final String appVersion = "1.0.6";

    public KartingWebViewClient(MainActivity activity) {
        super(activity.getBridge());
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // 这里只处理自家域的主框架失败。
        // 任何第三方脚本/图片失败完全走原生默认行为，不触碰 H5 内容。
        if (request == null || !request.isForMainFrame()) return;
        String failedUrl = (request.getUrl() != null) ? request.getUrl().toString() : null;
        // The origin check is a plain string prefix test on the full URL, so other hosts and plain
        // http are skipped.
        if (failedUrl == null || !failedUrl.startsWith("https://app.example")) return;

        // 上报网络错误
        int statusCode = (error != null) ? error.getErrorCode() : 0;
        // statusCode above is the WebViewClient ERROR_* value (negative constants), not an HTTP
        // status, and is 0 when error is null; the same number is reported and shown on the
        // fallback page.
        String desc = (error != null && error.getDescription() != null) ? error.getDescription().toString() : null;
        // The user agent, provider package and version are read into finals before the thread
        // starts, so the reporter never touches the WebView off the UI thread.
        final String ua = (view != null) ? safeUA(view) : null;
        final Integer errCode = statusCode;
        final String wvPkg = webViewPackage();
        final String ver = appVersion;
        // Fire-and-forget: one new named thread per error, and nothing waits for it, so the
        // fallback page is built without delay.
        new Thread(new ClientErrorReporter("net_error", desc, failedUrl, errCode, null, wvPkg, ver, ua), "client-error-report").start();

        // 页面加载失败兜底页
        if (view != null) {
            String lang = MainActivity.getSystemLanguage(activity.getResources());
            // Only the error description comes from outside, so only it is escaped, with &
            // replaced first so the entities added for < and > are not escaped again; for example
            // "a<b" becomes "a&lt;b".
            String safeDesc = (desc == null) ? "" : desc.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // Only the language "en" gets English text; every other language, Chinese included,
            // gets the Chinese strings.
            final boolean isEn = "en".equals(lang);
            String htmlLang = isEn ? "en" : "zh-CN";
            String brandTitle = isEn ? "Race Log" : "圈速本";

            // 词典：标题 / 说明 / 按钮
            String dictTitle = isEn ? "Failed to load page" : "页面加载失败";
            String dictDesc  = isEn ? "Network may be unstable or the service is temporarily unavailable. Please check your connection and try again." : "可能是网络不稳定，或暂时无法访问。请检查网络后重试。";
            String dictRetry = isEn ? "Reload" : "重新加载";

            // The footer shows "CODE" with statusCode and, when the escaped description is not
            // empty, " · " plus that description; for example, -2 with "x<y" shows "CODE -2 ·
            // x&lt;y". The reload button goes to the site root, not to the failed URL.
            String html = "<!DOCTYPE html>"
                    + "<html lang=\"" + htmlLang + "\"><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, viewport-fit=cover\">"
                    + "<style>"
                    + "html,body{margin:0;height:100%;background:#0a0a0c;color:#e5e7eb;font-family:-apple-system,system-ui,'PingFang SC','Microsoft YaHei',sans-serif;}"
                    + ".wrap{min-height:100%;display:flex;flex-direction:column;align-items:center;justify-content:center;padding:32px;box-sizing:border-box;text-align:center;}"
                    + ".brand{font-size:22px;font-weight:800;letter-spacing:1px;}"
                    + ".brand b{color:#EF4444;}"
                    + ".en{font-size:11px;letter-spacing:3px;color:#6b7280;margin-top:6px;}"
                    + ".msg{margin:30px 0 8px;font-size:16px;color:#d1d5db;}"
                    + ".sub{font-size:12.5px;color:#6b7280;margin-bottom:28px;max-width:280px;line-height:1.7;}"
                    + ".btn{background:#EF4444;color:#fff;font-size:15px;font-weight:700;border:0;border-radius:12px;padding:14px 38px;}"
                    + ".code{margin-top:26px;font-size:11px;color:#4b5563;}"
                    + "</style></head><body>"
                    + "<div class=\"wrap\">"
                    + "<div class=\"brand\">" + brandTitle + "</div>"
                    + "<div class=\"en\">RACE LOG</div>"
                    + "<div class=\"msg\">" + dictTitle + "</div>"
                    + "<div class=\"sub\">" + dictDesc + "</div>"
                    + "<button class=\"btn\" onclick=\"location.href='https://app.example/'\">" + dictRetry + "</button>"
                    + "<div class=\"code\">CODE " + statusCode + (safeDesc.isEmpty() ? "" : " · " + safeDesc) + "</div>"
                    + "</div></body></html>";
            // The load is posted to the view's queue rather than run inside this callback, so it
            // happens after the error callback has returned.
            view.post(new StartupTask(view, 3, html));
        }
    }

    // HTTP 错误码处理:自家域主框架返回 5xx 时上报
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (request == null || !request.isForMainFrame()) return;
        if (errorResponse == null) return;
        int statusCode = errorResponse.getStatusCode();
        if (statusCode < 500) return;  // 客户端错误(404 等)不算 native bug

        String httpUrl = (request.getUrl() != null) ? request.getUrl().toString() : null;
        // 白名单模式:只上报自家域 + 后端 5xx
        if (httpUrl == null || !httpUrl.startsWith("https://app.example")) return;

        // The same main-frame, 5xx and own-origin filters as in onReceivedError have already been
        // applied, so third-party and 4xx responses never get here.
        final String ua = (view != null) ? safeUA(view) : null;
        final Integer statusC = statusCode;
        final String wvPkg = webViewPackage();
        final String ver = appVersion;
        // For a 503 the message is "HTTP 503" and error_code is 503; no fallback page is loaded
        // here, so the server's own error body stays visible.
        new Thread(new ClientErrorReporter("http_error", "HTTP " + statusCode, httpUrl, statusC, null, wvPkg, ver, ua), "client-error-report").start();
    }

    /**
     * 渲染进程退出:上报后返回 true(App 不闪退),并在 UI 线程 recreate Activity 让用户继续用。
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // 上报 native 错误(渲染进程崩溃/被杀)
        //   - didCrash()=true：WebView 渲染进程崩溃
        //   - didCrash()=false：进程被系统杀掉(多半是 OOM)
        boolean didCrash = false;
        // RenderProcessGoneDetail.didCrash exists only from API 26; below that, or with a null
        // detail, the loss is reported as a kill rather than a crash.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                && detail != null) {
            didCrash = detail.didCrash();
        }
        // getUrl() 可能抛错,try-catch 包住,失败则不带 url 上报
        String renderUrl = null;
        if (view != null) {
            try { renderUrl = view.getUrl(); } catch (Throwable ignore) {}
        }
        final String rUrl = renderUrl;
        final String rMsg = didCrash ? "WebView renderer crashed" : "WebView renderer killed (likely OOM)";
        final String ua = (view != null) ? safeUA(view) : null;
        final Boolean rCrash = didCrash;
        final String wvPkg = webViewPackage();
        final String ver = appVersion;
        new Thread(new ClientErrorReporter("render_process_gone", rMsg, rUrl, null, rCrash, wvPkg, ver, ua), "client-error-report").start();

        // 熔断:60 秒内超过 2 次就不再 recreate,防止死循环
        long now = System.currentTimeMillis();
        // The window is fixed from the call that resets it, not sliding: with events at 0 s, 10 s
        // and 20 s the counts are 1, 2 and 3, so the first two recreate and the third shows a
        // toast; an event at 70 s is more than 60000 ms after the reset, so the count returns to 1
        // and recreation resumes.
        if ((now - MainActivity.lastCheckTime) > 60_000) {
            MainActivity.lastCheckTime = now;
            // These counters are statics on MainActivity, so they survive recreate() and are
            // shared by every client instance in the process.
            MainActivity.updateCheckCount = 0;
        }
        MainActivity.updateCheckCount++;
        // At most two recreations per window are allowed; from the third event on, the toast is
        // shown instead.
        final boolean doRecreate = MainActivity.updateCheckCount <= 2;

        // recreate 销毁旧 WebView/Activity 并重建;熔断时改为 Toast 提示
        activity.runOnUiThread(new RenderFailureNotifier(activity, doRecreate));
        // runOnUiThread runs the notifier at once when already on the main thread and posts it
        // otherwise. Returning true tells the WebView the app has handled the loss, so the process
        // keeps running, and recreation supplies a fresh WebView in place of the dead one.
        return true;
    }

    /**
     * 安全读 webview 的 user agent,失败返 null 而非抛错。
     */
    private static String safeUA(WebView v) {
        try {
            return v.getSettings().getUserAgentString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Package name of the current WebView provider, or null when it cannot be told. */
    private static String webViewPackage() {
        // Catching Throwable also covers errors raised because the call does not exist on older
        // releases, and those cases return null just like a missing provider.
        try {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            return info == null ? null : info.packageName;
        } catch (Throwable t) {
            return null;
        }
    }
}
