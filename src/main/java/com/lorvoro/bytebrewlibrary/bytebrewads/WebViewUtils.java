package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

class WebViewUtils {
    private WebViewUtils() {}

    /**
     * The ad page runs scripts, keeps DOM storage and plays media without a user gesture, and its
     * transparent background lets the native video show through.
     */
    static void configureAdWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
