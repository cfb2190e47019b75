package com.ixnolor.android.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Web view settings for unit content, and the HTML page around server-sent content such as the
 * terms.
 */
public class WebViewUtils {

    /**
     * The page is loaded with the asset folder as its base URL, where a scheme-relative link
     * ("//host/...") would point at a file, so such links get https.
     */
    public static String prepareHtml(String content) {
        return content.replace("src=\"//", "src=\"https://").replace("href=\"//", "href=\"https://");
    }

    // A full page that fits the screen width.
    public static String wrapHtml(String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body>" + content + "</body></html>";
    }

    /**
     * Unit content runs scripts, keeps data in the page's storage, reads the downloaded files and
     * may open a second window (ScormFragment lays one over the first).
     */
    public static void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
    }

    public static void resumeWebView(WebView webView) {
        webView.onResume();
    }

    public static void pauseWebView(WebView webView) {
        webView.onPause();
    }
}
