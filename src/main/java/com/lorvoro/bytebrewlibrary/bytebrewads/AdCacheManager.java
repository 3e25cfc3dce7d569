package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.lorvoro.bytebrewlibrary.AdsGlue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Manages the caching and retrieval of ad units for the LorvoRo SDK.
 * This class handles ad loading, caching and flushing of cached ads.
 * @hide
 */
class AdCacheManager {
    private static final String TAG = "AdCacheManager";
    private static final int MAX_AD_FETCH_REQ_TRIES = 1;
    private static final long CACHE_FAIL_RETRY_INTERVAL_MS = 250;


    private final Context appContext;
    private final HashMap<String, AdUnit> adUnits;
    private final AdDownloader adDownloader;
    private volatile String currentOrientation;
    private final HashSet<String> inFlightAdRequests;
    private volatile ExecutorService executor;
    private final Object lock = new Object();
    private volatile int generation = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static AdCacheManager instance;

    private AdCacheManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.adDownloader = new AdDownloader();
        this.executor = Executors.newFixedThreadPool(8);
        this.adUnits = new HashMap<>();
        this.inFlightAdRequests = new HashSet<>();
        this.currentOrientation = getCurrentOrientationSimple();
    }

    public static synchronized AdCacheManager getInstance(Context context) {
        // A null context never creates the instance, so the result can still be null.
        if (instance == null && context != null) {
            instance = new AdCacheManager(context);
        }
        return instance;
    }

    public static synchronized AdCacheManager getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public synchronized String getCurrentOrientationSimple() {
        // Returns portrait when no context is available.
        if (appContext == null) return "portrait"; //wiped instance, default
        final Configuration config = appContext.getResources().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? "landscape" : "portrait";
    }

    public synchronized String getCurrentOrientationDetailed() {
        if (appContext == null) return "portrait"; //wiped instance, default
        int rotation = 0;
        // Rotation of the default display; stays 0 if it can't be read
        try {
            final DisplayManager dm =
                    (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
            final Display d = (dm != null) ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
            // A failed display lookup leaves rotation at 0, which then decides only between
            // portrait and landscape.
            if (d != null) rotation = d.getRotation();
        } catch (Throwable ignored) {
        }

        int orientation = appContext.getResources().getConfiguration().orientation;
        // Natural orientation means the rotation matches the configuration; for example portrait
        // at ROTATION_90 marks a landscape-natural device, whose rotation names are shifted by one
        // quarter turn.
        boolean isNaturalOrientation =
                (orientation == Configuration.ORIENTATION_PORTRAIT
                        && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                        || (orientation == Configuration.ORIENTATION_LANDSCAPE
                        && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));

        if (isNaturalOrientation) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return "portrait";
                case Surface.ROTATION_90:
                    return "landscape";
                case Surface.ROTATION_180:
                    return "reverse-portrait";
                case Surface.ROTATION_270:
                    return "reverse-landscape";
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return "landscape";
                case Surface.ROTATION_90:
                    return "portrait";
                case Surface.ROTATION_180:
                    return "reverse-landscape";
                case Surface.ROTATION_270:
                    return "reverse-portrait";
            }
        }
        // Reached only for a rotation value outside the four Surface constants.
        return "portrait"; // Default
    }

    public synchronized void refreshOrientation() {
        final String newOrientation = getCurrentOrientationSimple();
        // The cached orientation is sent with each ad request, so it must be refreshed before
        // loading after a configuration change.
        if (!newOrientation.equals(currentOrientation)) {
            Log.i(TAG, "Orientation changed from " + currentOrientation + " to " + newOrientation);
            currentOrientation = newOrientation;
        }
    }

    private void addVerifiedAdUnitToCache(AdUnit adUnit) {
        synchronized (lock) {
            String cacheKey = adUnit.getCacheKey();
            adUnits.put(cacheKey, adUnit);
        }

        // Notify the load listener on the main thread that the ad is loaded
        mainHandler.post(
                () -> {
                    // The listener is looked up when the post runs, so it reflects the listener
                    // registered at delivery time.
                    AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnit);
                    if (listener != null) {
                        listener.onAdLoaded(new AdData(adUnit));
                    }
                });
    }

    public AdUnit getAdUnit(String requestedAdUnitID) {
        return getAdUnit(requestedAdUnitID, false);
    }

    public AdUnit getAdUnit(String requestedAdUnitID, boolean isCtrlOnly) {
        synchronized (lock) {
            // An empty cache returns null without computing a key.
            if (adUnits.isEmpty()) {
                return null;
            }

            // Try to get the ad without removing it from the cache
            String cacheKey = AdUnit.getCacheKeyStatic(requestedAdUnitID, isCtrlOnly);
            // Peeks only; consumeAdUnit removes the entry.
            return adUnits.get(cacheKey);
        }
    }

    public AdUnit consumeAdUnit(String requestedAdUnitID) {
        return consumeAdUnit(requestedAdUnitID, false);
    }

    public AdUnit consumeAdUnit(String requestedAdUnitID, boolean isCtrlOnly) {
        synchronized (lock) {
            if (adUnits.isEmpty()) {
                return null;
            }

            // Remove the ad from the cache and return it
            String cacheKey = AdUnit.getCacheKeyStatic(requestedAdUnitID, isCtrlOnly);
            // Returns null when no ad is cached for the key; the entry is removed so one ad is
            // shown once.
            return adUnits.remove(cacheKey);
        }
    }

    public boolean hasAdUnit(String requestedAdUnitID) {
        return hasAdUnit(requestedAdUnitID, false);
    }

    public boolean hasAdUnit(String requestedAdUnitID, boolean isCtrlOnly) {
        synchronized (lock) {
            String cacheKey = AdUnit.getCacheKeyStatic(requestedAdUnitID, isCtrlOnly);
            return adUnits.containsKey(cacheKey);
        }
    }

    public void removeAdUnit(AdUnit adUnit) {
        if (adUnit != null) {
            synchronized (lock) {
                String cacheKey = adUnit.getCacheKey();
                adUnits.remove(cacheKey);
            }
        }
    }

    public void flushAllAds() {
        synchronized (lock) {
            adUnits.clear();
            flushInFlightRequests();
        }
    }

    // Fully flushes the ad cache, abandons running tasks, the executor and in-flight requests, and resets to a blank state.
    // Blocks for up to 2 seconds while the old executor terminates.
    public void hardFlushAllAds() {
        // create the new pool first
        ExecutorService newPool = Executors.newFixedThreadPool(8);

        // atomically swap and bump generation
        ExecutorService oldPool;
        synchronized (lock) {
            // The executor is nulled while the old pool drains, so preloadAdsIfNeeded refuses new
            // submissions instead of queueing onto a dying pool.
            oldPool = executor;
            executor = null;
            // Bumping the generation invalidates every task already submitted; each compares it
            // before publishing.
            generation++;
        }

        // shut down the old pool if not already
        if (oldPool != null && !oldPool.isShutdown()) {
            oldPool.shutdownNow();
            try {
                // blocking wait for full termination
                oldPool.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                Thread.currentThread().interrupt();
            }
        }

        // clear cached ads and in-flight markers
        try {
            // The flush runs after the old pool terminates or the 2 second wait ends, so late
            // in-flight markers from the old tasks are cleared too.
            flushAllAds();
        } finally {
            // install the new pool
            synchronized (lock) {
                // The finally block installs the new pool even if the flush throws, so the manager
                // is never left without an executor.
                executor = newPool;
            }
        }
    }


    private boolean startInFlightRequest(String requestedAdUnitID) {
        synchronized (lock) {
            return inFlightAdRequests.add(requestedAdUnitID);
        }
    }

    private void completeInFlightRequest(String requestedAdUnitID) {
        synchronized (lock) {
            inFlightAdRequests.remove(requestedAdUnitID);
        }
    }

    private boolean isRequestInFlight(String requestedAdUnitID) {
        synchronized (lock) {
            return inFlightAdRequests.contains(requestedAdUnitID);
        }
    }

    private void flushInFlightRequests() {
        synchronized (lock) {
            inFlightAdRequests.clear();
        }
    }

    public void loadAdToCache(String requestedAdUnitID, String adType, boolean isCtrlOnly) {
        if (requestedAdUnitID == null || requestedAdUnitID.isEmpty() || adType == null || adType.isEmpty()) {
            Log.e(TAG, "Attempted to load an ad without an Ad Unit ID or Ad Type. Aborting.");
            return;
        }

        // A cached hit still reports onAdLoaded, so repeated load calls always receive a callback.
        final AdUnit cached = getAdUnit(requestedAdUnitID, isCtrlOnly);
        if (cached != null) {
            // Already have a verified ad; deliver success on main thread and bail
            mainHandler.post(() -> {
                AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(cached);
                if (listener != null) {
                    listener.onAdLoaded(new AdData(cached));
                }
            });
            return;
        }

        // The in-flight set is keyed by cache key, not raw ID, so the same unit with and without
        // isCtrlOnly is fetched independently.
        if (isRequestInFlight(AdUnit.getCacheKeyStatic(requestedAdUnitID, isCtrlOnly))) {
            // Returns without any callback; the running task delivers the result.
            return; // already fetching this exact unit
        }

        preloadAdsIfNeeded(requestedAdUnitID, adType, isCtrlOnly);
    }


    private void preloadAdsIfNeeded(final String requestedAdUnitID, final String adType, final boolean isCtrlOnly) {
        String requestKey = AdUnit.getCacheKeyStatic(requestedAdUnitID, isCtrlOnly);

        if (isRequestInFlight(requestKey)) {
            return;
        }

        if (hasAdUnit(requestedAdUnitID, isCtrlOnly)) {
            return;
        }

        // The add is the check that counts: of two concurrent callers for one key, only the one
        // that adds the marker fetches.
        if (!startInFlightRequest(requestKey)) {
            return;
        }

        final ExecutorService exec;
        synchronized (lock) {
            exec = executor;
        }

        if (exec == null || exec.isShutdown()) {
            Log.e(TAG, "Executor is shutdown, cannot submit preload task");
            // Every early exit after startInFlightRequest must clear the marker, or later loads
            // for this key would be skipped forever.
            completeInFlightRequest(requestKey);
            return;
        }
        // The generation is captured after the executor is read, so the task is tied to the pool
        // it was submitted to.
        final int gen;
        synchronized (lock) {
            // Reading generation inside the lock orders it against the swap in hardFlushAllAds.
            gen = generation;
        }


        try {
            exec.submit(() -> {
                try {
                    JSONObject body = AdsGlue.getCrossPromoAdRequestBody(requestedAdUnitID, adType, currentOrientation, isCtrlOnly);
                    // Interrupt from shutdownNow or an ad cached meanwhile aborts before the
                    // network fetch; the finally still clears the marker.
                    if (Thread.currentThread().isInterrupted() || hasAdUnit(requestedAdUnitID, isCtrlOnly)) return;

                    // Fetch & cache synchronously on the worker
                    AdUnit fetched = adDownloader.fetchAndCacheAdUnit(currentOrientation, body);
                    if (fetched != null) {
                        // Re-checking the generation under the lock drops a result fetched before
                        // hardFlushAllAds bumped it, so a flushed cache is never repopulated by a
                        // task from the old pool.
                        synchronized (lock) { if (gen != generation) return; }  // prevent publishing after hard flush
                        addVerifiedAdUnitToCache(fetched);  // this already posts the success callback on main
                        return; // success path done
                    }

                    // Fetch returned null
                    Log.e(TAG, "Error loading ad! Failed to load and cache ad unit.");
                    mainHandler.post(() -> {
                        AdUnit tempAdUnit = new AdUnit(requestedAdUnitID, adType, isCtrlOnly);
                        AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(tempAdUnit);
                        if (listener != null) {
                            listener.onAdLoadError("Error loading ad! Failed to load and cache ad unit.",
                                    new AdData(tempAdUnit));
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Error loading ad! Ad loading execution failure.", e);
                    mainHandler.post(() -> {
                        AdUnit tempAdUnit = new AdUnit(requestedAdUnitID, adType, isCtrlOnly);
                        AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(tempAdUnit);
                        if (listener != null) {
                            listener.onAdLoadError("Error loading ad! Ad loading execution failure.",
                                    new AdData(tempAdUnit));
                        }
                    });
                } finally {
                    // Always clear the inflight marker on the worker thread
                    completeInFlightRequest(requestKey);
                }
            });
        } catch (RejectedExecutionException re) {
            // If we race with shutdown, the submit can be rejected even after the shutdown check
            Log.e(TAG, "Preloading task rejected because executor is shut down.", re);
            // Submission can be rejected after the shutdown check passed, so the marker is cleared
            // here as well.
            completeInFlightRequest(requestKey);
        }
    }

    /**
     * Null becomes an empty string, so templates never contain the text "null" for missing text
     * fields.
     */
    private static String htmlEscape(String s) {
        if (s == null) return "";
        // Ampersand is replaced first; otherwise the entities added by later replacements would be
        // escaped again, e.g. "<" would become "&amp;lt;".
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    public String processHtmlTemplate(AdUnit adUnit) {
        try {
            String htmlTemplate = adUnit.getAdTemplate();
            if (htmlTemplate == null || htmlTemplate.isEmpty()) {
                Log.e(TAG, "Ad unit was missing HTML ad template: " + adUnit.getAdID());
                return "";
            }

            // Simple replacements
            htmlTemplate = htmlTemplate.replace("<%= videoSrc %>", adUnit.getMediaURL());
            htmlTemplate = htmlTemplate.replace("<%= iconSrc %>", adUnit.getAppIcon());
            htmlTemplate = htmlTemplate.replace("<%= titleText %>", htmlEscape(adUnit.getAppName()));
            htmlTemplate = htmlTemplate.replace("<%= subtitleText %>", htmlEscape(adUnit.getAppSubtitle()));
            htmlTemplate = htmlTemplate.replace("<%= callToActionText %>", htmlEscape(adUnit.getCTA()));
            htmlTemplate = htmlTemplate.replace("<%= bundleID %>", htmlEscape(adUnit.getBundle()));
            htmlTemplate = htmlTemplate.replace("<%= adUnitID %>", htmlEscape(adUnit.getAdUnitID()));

            // 1) Replace the <video id="adVideo"> element with a host for the native player
            htmlTemplate = htmlTemplate.replaceFirst(
                    "(?is)<video[^>]*id=[\"']adVideo[\"'][^>]*>.*?</video>",
                    "<div id=\"nativePlayerHost\" style=\"width:100%;height:100%;\"></div>"
            );

            // 2) Point the template's document.getElementById("adVideo") lookups at the native video shim
            htmlTemplate = htmlTemplate.replaceAll(
                    "(?i)document\\s*\\.\\s*getElementById\\s*\\(\\s*([\"'])adVideo\\1\\s*\\)",
                    "window.NativeVideoShim"
            );

            return htmlTemplate;
        } catch (Exception e) {
            Log.e(TAG, "Error processing HTML template for ad unit: " + adUnit.getAdID(), e);
            return "";
        }
    }

    public void shutdown() {
        // The field is read once, because a concurrent hardFlushAllAds can replace or null it.
        final ExecutorService exec = executor;
        if (exec != null) {
            exec.shutdownNow();
            try {
                // Wait for tasks to finish or timeout
                exec.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }
}
