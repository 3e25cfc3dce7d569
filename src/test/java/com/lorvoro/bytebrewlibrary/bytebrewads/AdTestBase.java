package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/** Starts the stand-in ad server and gives each test a freshly initialized library. */
abstract class AdTestBase {
    static AdServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final Recorder recorder = new Recorder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initializeLibrary() throws Exception {
        AdCacheManager old = AdCacheManager.getInstance();
        if (old != null) old.shutdown();
        Field instance = AdCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        System.setProperty(AdDownloader.ENDPOINT_PROPERTY, server.loadUrl());
        LorvoRoAds.initialize(app, "test-key");
    }

    /** Runs the main looper in small steps, letting the worker and player threads go on, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    void loadInterstitial(String adUnitID) throws InterruptedException {
        int before = recorder.events.size();
        LorvoRoAds.loadInterstitialAd(adUnitID, recorder);
        idleUntil(() -> recorder.events.size() > before);
    }

    /** Writes down each listener call as "event adUnitID type", and whether all came on the main thread. */
    static class Recorder implements AdLoadEventListener, AdEventListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile boolean allOnMainThread = true;

        private void record(String event, AdData adData) {
            allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
            events.add(adData == null ? event : event + " " + adData.getAdUnitID() + " " + adData.getAdType());
        }

        @Override public void onAdLoaded(AdData adData) { record("loaded", adData); }
        @Override public void onAdLoadError(String message, AdData adData) { record("load error: " + message, adData); }
        @Override public void onAdStarted(AdData adData) { record("started", adData); }
        @Override public void onAdError(String message, AdData adData) { record("error: " + message, adData); }
        @Override public void onAdClicked(AdData adData) { record("clicked", adData); }
        @Override public void onAdCompleted(AdData adData) { record("completed", adData); }
        @Override public void onAdDismissed(AdData adData) { record("dismissed", adData); }
    }
}
