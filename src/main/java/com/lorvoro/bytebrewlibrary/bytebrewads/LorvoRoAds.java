package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's public calls. A game initializes once with its context and SDK key, loads
 * interstitial or rewarded ads into the cache, asks whether one is loaded and shows it.
 * Listeners are kept per ad unit and told on the main thread.
 */
public final class LorvoRoAds {
    private static final String TAG = "LorvoRoAds";

    private static volatile String sdkKey;
    private static final Map<String, AdLoadEventListener> adLoadEventListeners =
            Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, AdEventListener> adEventListeners =
            Collections.synchronizedMap(new HashMap<>());
    private static volatile AdData showingAdData;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The ad unit that {@link VideoAdActivity} shows next, and whether it is ctrl-only. */
    static volatile String showingAdUnitID;
    static volatile boolean showingCTRLOnlyState;

    private LorvoRoAds() {}

    public static void initialize(Context context, String sdkKey) {
        LorvoRoAds.sdkKey = sdkKey;
        AdCacheManager.getInstance(context);
    }

    static String getSDKKey() {
        return sdkKey;
    }

    public static void loadInterstitialAd(String adUnitID, AdLoadEventListener listener) {
        loadAd(adUnitID, AdUnit.INTERSTITIAL_STRING, listener);
    }

    public static void loadRewardedAd(String adUnitID, AdLoadEventListener listener) {
        loadAd(adUnitID, AdUnit.REWARDED_STRING, listener);
    }

    private static void loadAd(String adUnitID, String adType, AdLoadEventListener listener) {
        AdCacheManager cache = AdCacheManager.getInstance();
        if (cache == null) {
            Log.e(TAG, "Load called before initialize. Aborting.");
            return;
        }
        adLoadEventListeners.put(AdUnit.getCacheKeyStatic(adUnitID, false), listener);
        cache.refreshOrientation();
        cache.loadAdToCache(adUnitID, adType, false);
    }

    public static boolean isAdLoaded(String adUnitID) {
        AdCacheManager cache = AdCacheManager.getInstance();
        return cache != null && cache.hasAdUnit(adUnitID);
    }

    /** Starts the full-screen ad; with no ad cached the listener hears onAdError. */
    public static void showAd(Context context, String adUnitID, AdEventListener listener) {
        adEventListeners.put(AdUnit.getCacheKeyStatic(adUnitID, false), listener);
        AdCacheManager cache = AdCacheManager.getInstance();
        AdUnit shown = cache == null ? null : cache.getAdUnit(adUnitID);
        showingAdData = shown == null ? null : new AdData(shown);
        showingAdUnitID = adUnitID;
        showingCTRLOnlyState = false;

        Intent intent = new Intent(context, VideoAdActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void flushAllAds() {
        AdCacheManager cache = AdCacheManager.getInstance();
        if (cache != null) cache.flushAllAds();
    }

    /** Also abandons the loads that are running; blocks up to 2 seconds. */
    public static void hardFlushAllAds() {
        AdCacheManager cache = AdCacheManager.getInstance();
        if (cache != null) cache.hardFlushAllAds();
    }

    public static void shutdown() {
        AdCacheManager cache = AdCacheManager.getInstance();
        if (cache != null) cache.shutdown();
    }

    static AdLoadEventListener getAppropriateAdLoadEventListener(AdUnit adUnit) {
        return adUnit == null ? null : adLoadEventListeners.get(adUnit.getCacheKey());
    }

    /** A null unit (nothing was cached) stands for the ad being shown. */
    static AdEventListener getAppropriateAdEventListener(AdUnit adUnit) {
        String key = adUnit != null ? adUnit.getCacheKey()
                : AdUnit.getCacheKeyStatic(showingAdUnitID, showingCTRLOnlyState);
        return adEventListeners.get(key);
    }

    /** Posted, so that an error the activity reported before closing reaches the game first. */
    static void reportAdDismissed() {
        AdEventListener listener = getAppropriateAdEventListener(null);
        AdData adData = showingAdData;
        if (listener != null) mainHandler.post(() -> listener.onAdDismissed(adData));
    }
}
