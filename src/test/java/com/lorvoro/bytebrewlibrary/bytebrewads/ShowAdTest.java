package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lorvoro.bytebrewlibrary.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShowAdTest extends AdTestBase {
    private ActivityController<VideoAdActivity> controller;

    /** Shows the ad as Android would start the activity that showAd asked for. */
    private VideoAdActivity show(String adUnitID) {
        LorvoRoAds.showAd(app, adUnitID, recorder);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        controller = Robolectric.buildActivity(VideoAdActivity.class, started).setup();
        return controller.get();
    }

    @Test
    public void showsTheLoadedAdAndReportsEachStep() throws Exception {
        loadInterstitial("show-unit");
        VideoAdActivity activity = show("show-unit");
        WebView webView = activity.findViewById(R.id.ad_webview);
        ShadowWebView page = shadowOf(webView);

        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<strong>Sample Game &lt;Deluxe&gt; &amp; Co</strong>"));
        assertTrue(html.contains("<div id=\"nativePlayerHost\""));
        assertTrue(html.contains("var video = window.NativeVideoShim;"));
        assertFalse(html.contains("<video"));
        assertFalse(LorvoRoAds.isAdLoaded("show-unit"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());

        page.getWebViewClient().onPageFinished(webView, "https://ad.local/");
        idleUntil(() -> recorder.events.contains("started show-unit interstitial"));
        AdBridge bridge = (AdBridge) page.getJavascriptInterface("AndroidBridge");
        bridge.play();
        long playedUntil = SystemClock.uptimeMillis() + 1500;
        idleUntil(() -> SystemClock.uptimeMillis() >= playedUntil);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        bridge.click();
        bridge.complete();
        bridge.close();
        idleUntil(() -> recorder.events.size() == 5);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.samplegame", store.getDataString());
        assertEquals(List.of("loaded show-unit interstitial", "started show-unit interstitial",
                "clicked show-unit interstitial", "completed show-unit interstitial",
                "dismissed show-unit interstitial"), recorder.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoShownBeforeThePageFinishesStillReportsStarted() throws Exception {
        loadInterstitial("slow-page-unit");
        VideoAdActivity activity = show("slow-page-unit");
        PlayerView playerView = activity.findViewById(R.id.ad_player_view);
        idleUntil(() -> playerView.getVisibility() == View.VISIBLE);

        WebView webView = activity.findViewById(R.id.ad_webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ad.local/");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(recorder.events.contains("started slow-page-unit interstitial"));
    }

    @Test
    public void theVideoPlaysAgainAfterTheUserLeavesWithHomeAndComesBack() throws Exception {
        loadInterstitial("home-unit");
        VideoAdActivity activity = show("home-unit");
        Player player = ((PlayerView) activity.findViewById(R.id.ad_player_view)).getPlayer();
        WebView webView = activity.findViewById(R.id.ad_webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ad.local/");
        ((AdBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge")).play();
        idleUntil(player::isPlaying);

        controller.userLeaving().pause().stop().restart().start().resume();

        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void showingAnAdThatIsNotLoadedReportsAnErrorAndFinishes() throws Exception {
        VideoAdActivity activity = show("never-loaded");
        idleUntil(() -> recorder.events.size() == 2);

        assertEquals(List.of("error: Unable to load ad data from cache", "dismissed"), recorder.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLandscapeAdOnAPortraitScreenAsksForLandscape() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        loadInterstitial("landscape-unit");
        RuntimeEnvironment.setQualifiers("+port");

        VideoAdActivity activity = show("landscape-unit");

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
