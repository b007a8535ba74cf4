package app.webkit;

import android.webkit.WebView;

/** Class loader of the installed WebView provider (API 28). */
public final class WebViewGlue {
    public static ClassLoader getWebViewClassLoader() {
        return WebView.getWebViewClassLoader();
    }
}
