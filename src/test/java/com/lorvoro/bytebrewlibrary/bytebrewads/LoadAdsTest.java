package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadAdsTest extends AdTestBase {

    @Test
    public void loadsInterstitialAndRewardedAdsWithTheSdkKey() throws Exception {
        assertFalse(LorvoRoAds.isAdLoaded("inter-unit"));
        loadInterstitial("inter-unit");
        LorvoRoAds.loadRewardedAd("reward-unit", recorder);
        idleUntil(() -> recorder.events.size() == 2);

        assertEquals(List.of("loaded inter-unit interstitial", "loaded reward-unit rewarded"), recorder.events);
        assertTrue(recorder.allOnMainThread);
        assertEquals("test-key", server.lastSdkKey());
        assertTrue(LorvoRoAds.isAdLoaded("inter-unit"));
        assertTrue(LorvoRoAds.isAdLoaded("reward-unit"));
    }

    @Test
    public void flushesDropTheLoadedAds() throws Exception {
        loadInterstitial("flush-unit");
        LorvoRoAds.flushAllAds();
        assertFalse(LorvoRoAds.isAdLoaded("flush-unit"));

        loadInterstitial("flush-unit");
        assertTrue(LorvoRoAds.isAdLoaded("flush-unit"));
        LorvoRoAds.hardFlushAllAds();
        assertFalse(LorvoRoAds.isAdLoaded("flush-unit"));
    }

    @Test
    public void loadingACachedUnitReportsLoadedAgainWithoutARequest() throws Exception {
        loadInterstitial("cached-unit");
        int requests = server.loadRequests();
        loadInterstitial("cached-unit");

        assertEquals(List.of("loaded cached-unit interstitial", "loaded cached-unit interstitial"), recorder.events);
        assertEquals(requests, server.loadRequests());
    }

    @Test
    public void anEmptyAdUnitIdSendsNothing() {
        int requests = server.loadRequests();
        LorvoRoAds.loadInterstitialAd("", recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(recorder.events.isEmpty());
        assertEquals(requests, server.loadRequests());
    }

    @Test
    public void refusedOrIncompleteAnswersReportALoadError() throws Exception {
        LorvoRoAds.initialize(app, null);
        loadInterstitial("no-key-unit");

        LorvoRoAds.initialize(app, "test-key");
        HttpServer incomplete = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        incomplete.createContext("/", exchange -> {
            byte[] body = "{\"ad_id\":\"half-an-ad\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        incomplete.start();
        try {
            System.setProperty(AdDownloader.ENDPOINT_PROPERTY,
                    "http://127.0.0.1:" + incomplete.getAddress().getPort() + "/api/crosspromo/load");
            loadInterstitial("incomplete-unit");
        } finally {
            incomplete.stop(0);
        }

        String error = "load error: Error loading ad! Failed to load and cache ad unit.";
        assertEquals(List.of(error + " no-key-unit interstitial", error + " incomplete-unit interstitial"),
                recorder.events);
        assertFalse(LorvoRoAds.isAdLoaded("no-key-unit"));
        assertFalse(LorvoRoAds.isAdLoaded("incomplete-unit"));
    }
}
