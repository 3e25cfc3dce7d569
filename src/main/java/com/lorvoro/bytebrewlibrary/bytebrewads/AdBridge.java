package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The object the ad page calls as "AndroidBridge". The page calls it on the WebView's own
 * thread, so every call posts its work to the main thread.
 */
class AdBridge {
    private static final String TAG = "AdBridge";

    private final Activity activity;
    private final AdEventListener listener;
    private final Runnable finishAd;
    private final AdData adData;
    private final AdUnit adUnit;
    private final NativeVideoController controller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AdBridge(Activity activity, AdEventListener listener, Runnable finishAd, AdData adData,
             AdUnit adUnit, NativeVideoController controller) {
        this.activity = activity;
        this.listener = listener;
        this.finishAd = finishAd;
        this.adData = adData;
        this.adUnit = adUnit;
        this.controller = controller;
    }

    @JavascriptInterface
    public void play() {
        mainHandler.post(controller::play);
    }

    @JavascriptInterface
    public void pause() {
        mainHandler.post(controller::pause);
    }

    @JavascriptInterface
    public void setMuted(boolean muted) {
        mainHandler.post(() -> controller.setMuted(muted));
    }

    /** Opens the promoted app's store page. */
    @JavascriptInterface
    public void click() {
        mainHandler.post(() -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUnit.getAppStore())));
            } catch (Exception e) {
                Log.e(TAG, "Unable to open the store page: " + adUnit.getAppStore(), e);
            }
            if (listener != null) listener.onAdClicked(adData);
        });
    }

    /** The page saw the video to its end. */
    @JavascriptInterface
    public void complete() {
        mainHandler.post(() -> {
            if (listener != null) listener.onAdCompleted(adData);
        });
    }

    @JavascriptInterface
    public void close() {
        mainHandler.post(finishAd);
    }
}
