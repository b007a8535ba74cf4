/*
 * Builds one JSON error report from the constructor's fields plus device and OS details, and POSTs
 * it once to clientErrorUrl. It is a Runnable so callers can run it on a background thread,
 * because the network call blocks for up to the connect and read timeouts. Optional fields that
 * are null are left out of the body, while source, device_model and os_version are always written.
 * run returns nothing and lets no error escape, so a failed report leaves the caller unaffected.
 */
package app.client;

import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Native 端错误上报器。
 *
 * 用处:把 native 这一侧的错误(WebView 加载失败 / HTTP 5xx / 渲染进程退出)发到 /api/client-error。
 *
 * 失败处理:🛡️ 静默吞错。所有异常都在 catch 里 Log.w 后丢弃,绝不重抛。
 *
 * 字段长度会先截断再上报。
 */
public final class ClientErrorReporter implements Runnable {
    /** Error-report endpoint; tests point it at a local server. */
    public static String clientErrorUrl = "https://app.example/api/client-error";

    public final String errorKind;
    public final String message;
    public final String url;
    /**
     * errorCode and didCrash are boxed so that null can mean "not known"; run then omits the
     * matching key instead of sending 0 or false.
     */
    public final Integer errorCode;
    public final Boolean didCrash;
    public final String webviewPackage;
    public final String appVersion;
    public final String userAgent;

    public ClientErrorReporter(String errorKind, String message, String url, Integer errorCode,
                               Boolean didCrash, String webviewPackage, String appVersion, String userAgent) {
        this.errorKind = errorKind;
        this.message = message;
        this.url = url;
        this.errorCode = errorCode;
        this.didCrash = didCrash;
        this.webviewPackage = webviewPackage;
        this.appVersion = appVersion;
        this.userAgent = userAgent;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            JSONObject data = new JSONObject();
            data.put("source", "native");
            data.put("error_kind", errorKind);
            // Each text field has its own cap (message 2000, url 1000, and further down 200, 60
            // and 500 characters); for example, a 2500-character message keeps only its first
            // 2000.
            if (message != null) data.put("message", truncate(2000, message));
            if (url != null) data.put("url", truncate(1000, url));
            if (errorCode != null) data.put("error_code", errorCode.intValue());
            if (didCrash != null) data.put("did_crash", didCrash.booleanValue());
            // A null manufacturer or model becomes empty, and trim removes the separating space
            // when one side is empty, so a lone model "X1" is sent as "X1" rather than " X1".
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            String model = Build.MODEL == null ? "" : Build.MODEL;
            data.put("device_model", (manufacturer + " " + model).trim());
            data.put("os_version", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            if (webviewPackage != null) data.put("webview_package", truncate(200, webviewPackage));
            if (appVersion != null) data.put("app_version", truncate(60, appVersion));
            if (userAgent != null) data.put("user_agent", truncate(500, userAgent));

            // The body is encoded as UTF-8 explicitly, so the bytes do not depend on the
            // platform's default charset.
            byte[] bodyBytes = data.toString().getBytes("UTF-8");

            URL target = new URL(clientErrorUrl);
            conn = (HttpURLConnection) target.openConnection();
            // Both timeouts are 8000 ms, so an unreachable server holds the reporting thread for a
            // bounded time instead of indefinitely.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // 标识客户端类型
            conn.setRequestProperty("X-Kartlog-Client", "android");
            // setDoOutput must come before getOutputStream, which is what sends the request body.
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();
            os.close();

            // 🛡️ 只读状态码,不读响应体
            int code = conn.getResponseCode();
            // getResponseCode above waits for the server's reply; the status is only logged and
            // changes nothing, so a 4xx or 5xx reply counts the same as success here.
            Log.i("ClientErrorReporter", "reported '" + errorKind + "' -> http " + code);
        } catch (Throwable t) {
            // 🛡️ 吞掉所有错误。发不出去就算了,不能因为上报又引发二次崩溃
            Log.w("ClientErrorReporter", "report failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        } finally {
            // The finally releases the connection whether the write succeeded or threw; conn is
            // still null when the failure happened before openConnection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** s cut to at most max characters. */
    private static String truncate(int max, String s) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
