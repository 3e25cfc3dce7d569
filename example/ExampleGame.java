import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lorvoro.bytebrewlibrary.R;
import com.lorvoro.bytebrewlibrary.bytebrewads.AdData;
import com.lorvoro.bytebrewlibrary.bytebrewads.AdEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.AdLoadEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.LorvoRoAds;
import com.lorvoro.bytebrewlibrary.bytebrewads.VideoAdActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import adserver.AdServer;

/**
 * The example: a game loads an interstitial ad from the stand-in ad server and shows it, and
 * prints each listener event it receives. Robolectric stands in for Android: it runs the ad's
 * activity, and as its WebView runs no JavaScript, this plays the page's part too (page loaded,
 * store button, video watched to the end, close button).
 * Run: mvn -B -q test -Dtest=ExampleGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void event(String name, AdData adData) {
        events.add(name);
        System.out.println("game: " + name + " (" + adData + ")");
    }

    @Test
    public void loadAndShowAnAd() throws Exception {
        AdServer server = AdServer.start(0);
        System.setProperty("lorvoro.ads.endpoint", server.loadUrl());
        try {
            Application game = RuntimeEnvironment.getApplication();
            LorvoRoAds.initialize(game, "example-sdk-key");
            LorvoRoAds.loadInterstitialAd("example-interstitial", new AdLoadEventListener() {
                @Override public void onAdLoaded(AdData adData) { event("loaded", adData); }
                @Override public void onAdLoadError(String message, AdData adData) { event("load error: " + message, adData); }
            });
            waitFor("loaded");

            LorvoRoAds.showAd(game, "example-interstitial", new AdEventListener() {
                @Override public void onAdStarted(AdData adData) { event("started", adData); }
                @Override public void onAdError(String message, AdData adData) { event("error: " + message, adData); }
                @Override public void onAdClicked(AdData adData) { event("clicked", adData); }
                @Override public void onAdCompleted(AdData adData) { event("completed", adData); }
                @Override public void onAdDismissed(AdData adData) { event("dismissed", adData); }
            });
            // Android starts the activity that showAd asked for.
            Intent started = shadowOf(game).getNextStartedActivity();
            VideoAdActivity activity = Robolectric.buildActivity(VideoAdActivity.class, started).setup().get();

            // The page's part.
            WebView webView = activity.findViewById(R.id.ad_webview);
            ShadowWebView page = shadowOf(webView);
            page.getWebViewClient().onPageFinished(webView, "https://ad.local/");
            waitFor("started");
            Object bridge = page.getJavascriptInterface("AndroidBridge");
            callFromPage(bridge, "click");
            waitFor("clicked");
            callFromPage(bridge, "complete");
            waitFor("completed");
            callFromPage(bridge, "close");
            waitFor("dismissed");
        } finally {
            server.stop();
        }
    }

    /** What the WebView does when the page calls AndroidBridge.name(). */
    private static void callFromPage(Object bridge, String name) throws Exception {
        Method method = bridge.getClass().getMethod(name);
        method.setAccessible(true);
        method.invoke(bridge);
    }

    /** Lets the main thread run, as Android would, until the game has heard the event. */
    private void waitFor(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!events.contains(event)) {
            if (events.stream().anyMatch(e -> e.contains("error")) || System.currentTimeMillis() > end) {
                throw new AssertionError("no " + event + " event; the game heard " + events);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
