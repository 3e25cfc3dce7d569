/*
 * Runs a full-screen video ad whose native ExoPlayer video sits alongside an HTML page in a
 * WebView, and keeps the two in step through a JavaScript bridge. onCreate takes an ad unit from
 * AdCacheManager, locks the orientation, builds the player and page, and loads the HTML template;
 * player callbacks and the page's load completion each set flags (videoReady, pageFinished), and
 * whichever arrives second reveals the video and fires onAdStarted. Player events that happen
 * before the page has loaded are queued in the queued* fields and sent by flushJsBridge once
 * pageFinished is true. One tickHandler carries the time ticker, the playing watchdog, the reveal
 * fallback and the loader-hide retries, so each removeCallbacksAndMessages(null) cancels all of
 * them at once. finishAd is the single exit path, and lifecycle and focus callbacks pause the
 * player and record whether to resume it.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import com.lorvoro.bytebrewlibrary.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Locale;
import java.util.Objects;

public class VideoAdActivity extends Activity {
    /**
     * Fields marked volatile are written from bridge or posted callbacks and read on the main
     * thread.
     */
    private static final String TAG = "VideoAdActivity";
    /**
     * Set only inside the posted runnable of tryFireOnStartEvent, after onAdStarted has actually
     * been delivered.
     */
    private volatile boolean adStartedFired = false;
    private AdData adData = null;
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Interval of the NativeVideo_onTime updates sent to the page.
     */
    private final long TICK_MS = 300;
    private ExoPlayer exoPlayer;
    private PlayerView playerView;
    private WebView adWebView;
    private AdUnit currentAdUnit;
    private volatile boolean sentCanPlay = false;
    private boolean pausedByFocusLoss = false;
    private boolean wasPlayingBeforePause = false;
    private volatile boolean finishing = false;
    /**
     * Last mute state asked for by the page; reapplied as volume 0 or 1 on reveal and on resume.
     */
    private volatile boolean persistedMuted = false;
    /**
     * Becomes true in onPageFinished; until then no script that calls the page's NativeVideo
     * functions is sent.
     */
    private volatile boolean pageFinished = false;
    private volatile boolean videoReady = false;
    /**
     * Last positive duration from the player, kept so later unknown readings still report a
     * length.
     */
    private volatile long lastKnownDurationMs = 0L;
    /**
     * These flags hold canplay and playing events until flushJsBridge can deliver them to a loaded
     * page.
     */
    private volatile boolean queuedCanPlayEvent = false;
    private volatile boolean queuedPlayingEvent = false;
    private volatile long queuedDurationMs = 0L;

    /**
     * Registered as the API 33+ back callback; its empty body consumes the back gesture so the ad
     * stays open.
     */
    private final Runnable backCallback33 = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Runs every TICK_MS while playing; at 4.5 s into a 30 s video it sends
     * "window.NativeVideo_onTime(4500,30000);". It reschedules itself even while buffering or
     * before the page loads, and stops only when tickHandler is cleared.
     */
    private final Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer == null) return;
            long cur = exoPlayer.getCurrentPosition();
            long dur = safeDuration();
            if (exoPlayer.getPlaybackState() != Player.STATE_BUFFERING) {
                if (pageFinished) {
                    String js = String.format(Locale.US,
                            "window.NativeVideo_onTime(%d,%d);", cur, dur);
                    postJs(js);
                }
            }
            tickHandler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Runs the script on the WebView's thread; the inner null check covers the render-process-gone
     * path, which sets adWebView to null after a post may already be queued.
     */
    private void postJs(String js) {
        if (adWebView == null) return;
        adWebView.post(() -> {
            if (adWebView != null) {
                adWebView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * ExoPlayer reports an unknown duration as a negative value, so only positive readings update
     * the cache: a 15000 reading followed by an unknown one still returns 15000, and a duration
     * never known returns 0.
     */
    private long safeDuration() {
        long d = exoPlayer.getDuration();
        if (d > 0) lastKnownDurationMs = d;
        return lastKnownDurationMs > 0 ? lastKnownDurationMs : 0L;
    }

    /**
     * The listener is looked up when the posted runnable runs, not when the error is reported.
     */
    private void reportAdError(final String errorCode, final AdData adData) {
        mainHandler.post(() -> {
            AdEventListener listener = LorvoRoAds.getAppropriateAdEventListener(currentAdUnit);
            if (listener != null) listener.onAdError(errorCode, adData);
        });
    }

    /**
     * Reports first, then finishes; finishAd ignores repeat calls, so several error paths may
     * reach it safely.
     */
    private void reportAdErrorAndFinishActivity(final String errorCode, final AdData adData) {
        reportAdError(errorCode, adData);
        finishAd();
    }

    /**
     * Builds the whole ad; any exception goes to the catch, which reports and finishes, and the
     * finally removes the unit from the cache on every exit, including the early returns, so a
     * unit is shown at most once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_ad);

            // Hidden again on each regain of window focus, since swipes can bring the bars back.
            tryHideSystemUIBars();

            // The unit to show is read from static LorvoRoAds state set before this activity
            // starts.
            final String adUnitID = LorvoRoAds.showingAdUnitID;
            final boolean isCtrlOnly = LorvoRoAds.showingCTRLOnlyState;

            // getInstance may return null; that case is reported as a cache load failure.
            final AdCacheManager cache = AdCacheManager.getInstance(this);
            if (cache == null) {
                reportAdErrorAndFinishActivity("Unable to load ad data from cache", adData);
                return;
            }
            currentAdUnit = cache.getAdUnit(adUnitID, isCtrlOnly);

            if (currentAdUnit == null) {
                reportAdErrorAndFinishActivity("Unable to load ad data from cache", adData);
                return;
            }
            adData = new AdData(currentAdUnit);

            // A unit orientation other than "portrait" is treated as landscape.
            String adUnitOrientation = currentAdUnit.getOrientation().toLowerCase(Locale.US);
            String actualDetailedOrientation = cache.getCurrentOrientationDetailed();
            Log.i(TAG, "Precise orientation for AdActivity: " + actualDetailedOrientation);

            // A reverse orientation is requested only when the device already is in that exact
            // reverse orientation; every other case locks the normal one. For example a portrait
            // unit on a device in reverse-landscape gets SCREEN_ORIENTATION_PORTRAIT. A detailed
            // orientation outside the four strings requests nothing.
            if (adUnitOrientation.equals("portrait")) {
                if (Objects.equals(actualDetailedOrientation, "portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (Objects.equals(actualDetailedOrientation, "landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (Objects.equals(actualDetailedOrientation, "reverse-portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (Objects.equals(actualDetailedOrientation, "reverse-landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                if (Objects.equals(actualDetailedOrientation, "portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(actualDetailedOrientation, "landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(actualDetailedOrientation, "reverse-portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(actualDetailedOrientation, "reverse-landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }

            // Together with onBackPressed, dispatchKeyEvent and onKeyDown, this swallows back, so
            // the ad closes only through finishAd.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        backCallback33::run
                );
            }

            // The inflated ad_view is added to ad_container and supplies both the player view and
            // the WebView.
            FrameLayout container = findViewById(R.id.ad_container);
            View adView = LayoutInflater.from(this).inflate(R.layout.ad_view, container, false);

            container.addView(adView);

            playerView = adView.findViewById(R.id.ad_player_view);
            adWebView = adView.findViewById(R.id.ad_webview);


            // The video stays hidden and transparent until maybeRevealOnReadyOnly or the slow-page
            // fallback shows it.
            playerView.setVisibility(View.INVISIBLE);
            playerView.setAlpha(0f);
            playerView.setShutterBackgroundColor(Color.BLACK);
            playerView.setUseController(false);
            playerView.setKeepScreenOn(true);

            // Only logged, to show which surface type the player view uses.
            View surf = playerView.getVideoSurfaceView();

            Log.i(TAG, "Video surface class = " + (surf == null ? "null" : surf.getClass().getName()));

            // WebView setup happens before the bridge and client are attached below.
            WebViewUtils.configureAdWebView(adWebView);

            if (currentAdUnit == null) throw new Exception("No ad available");

            adData = new AdData(currentAdUnit);

            // A new player for each activity; finishAd or onDestroy releases it.
            exoPlayer = new ExoPlayer.Builder(this).build();

            playerView.setPlayer(exoPlayer);
            playerView.setUseController(false);

            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            // The second argument lets ExoPlayer manage audio focus itself.
            exoPlayer.setAudioAttributes(audioAttrs, true);

            // The media URL is always treated as MP4, whatever its extension.
            MediaItem media = new MediaItem.Builder()
                    .setUri(currentAdUnit.getMediaURL())
                    .setMimeType(MimeTypes.VIDEO_MP4)
                    .build();

            exoPlayer.setMediaItem(media);
            // prepare starts loading, but with playWhenReady false nothing plays until play() is
            // called, by the page bridge or by the watchdog once the player is ready.
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            exoPlayer.setVolume(1f);

            // Player callbacks feed the reveal, event queue, ticker and loader logic below.
            exoPlayer.addListener(new StablePlayerListener(new StablePlayerListener.Callbacks() {
                                      @Override
                                      public void onPlaybackStateChanged(int state) {
                                          // sentCanPlay limits this block to the first READY, so
                                          // canplay, the watchdog and the loader retries happen
                                          // once per ad even if the player later rebuffers.
                                          if (state == Player.STATE_READY && !sentCanPlay) {
                                              sentCanPlay = true;
                                              videoReady = true;
                                              queuedDurationMs = safeDuration();
                                              queuedCanPlayEvent = true;
                                              maybeRevealOnReadyOnly();
                                              startPlayingWatchdog();
                                              flushJsBridge();
                                              hideLoaderNowAndRetry();
                                          } else if (state == Player.STATE_ENDED) {
                                              tickHandler.removeCallbacksAndMessages(null);
                                              if (pageFinished) {
                                                  postJs("window.NativeVideo_onEvent({type:'ended'});");
                                              }
                                          }
                                      }

                                      // Also called from onEvents, so both state handlers are
                                      // reached through the combined event callback.
                                      @Override
                                      public void onIsPlayingChanged(boolean playing) {
                                          // Removing all tickHandler work before posting the
                                          // ticker keeps just one ticker chain; it also drops a
                                          // pending watchdog check, so the watchdog stops once
                                          // playback has begun.
                                          if (playing) {
                                              queuedPlayingEvent = true;
                                              maybeRevealOnReadyOnly();
                                              tickHandler.removeCallbacksAndMessages(null);
                                              tickHandler.post(timeTicker);
                                              flushJsBridge();
                                              ensurePlayerVisibleIfWebViewSlow();
                                              hideLoaderNowAndRetry();
                                          } else {
                                              if (pageFinished) {
                                                  postJs("window.NativeVideo_onEvent({type:'pause'});");
                                              }
                                              tickHandler.removeCallbacksAndMessages(null);
                                          }
                                      }

                                      // Any playback error ends the ad.
                                      @Override
                                      public void onPlayerError(PlaybackException error) {
                                          Log.e(TAG, "Exo error: ", error);
                                          reportAdErrorAndFinishActivity("Video error: " + error.getMessage(), adData);
                                      }

                                      // Maps the combined event callback onto the two handlers
                                      // above, state first and then isPlaying.
                                      @Override
                                      public void onEvents(Player player, Player.Events events) {
                                          if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                                              onPlaybackStateChanged(player.getPlaybackState());
                                          }
                                          if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) {
                                              onIsPlayingChanged(player.isPlaying());
                                          }
                                      }
                                  }
            ));

            // The page reaches these methods as window.AndroidBridge; the close action runs
            // finishAd and the controller lets the page drive play, pause and mute.
            adWebView.addJavascriptInterface(
                    new AdBridge(
                            this,
                            LorvoRoAds.getAppropriateAdEventListener(currentAdUnit),
                            this::finishAd,
                            adData,
                            currentAdUnit,
                            new NativeVideoController() {
                                @Override
                                public void play() {
                                    if (exoPlayer != null) exoPlayer.play();
                                }

                                @Override
                                public void pause() {
                                    if (exoPlayer != null) exoPlayer.pause();
                                }

                                // Echoes the new state back to the page so its UI matches the real
                                // player volume.
                                @Override
                                public void setMuted(boolean muted) {
                                    persistedMuted = muted;
                                    if (exoPlayer != null) exoPlayer.setVolume(muted ? 0f : 1f);
                                    postJs(String.format(Locale.US,
                                            "window.NativeVideo_onEvent({type:'muted', value:%s});",
                                            muted ? "true" : "false"));
                                }
                            }
                    ), "AndroidBridge"
            );

            // Page load and failure events join the player state in the reveal, flush and cleanup
            // logic.
            adWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Forces transparent backgrounds on the page root and the video host
                    // selectors.
                    postJs(
                            "(function(){var s=document.createElement('style');s.textContent='html,body,.video-container,#nativePlayerHost{background:transparent!important;}';document.head.appendChild(s);})();");
                    super.onPageFinished(view, url);
                    // Must be set before the calls below, which all return early while
                    // pageFinished is false.
                    pageFinished = true;

                    maybeRevealOnReadyOnly();
                    injectMuteGuard();
                    flushJsBridge();
                    // The ticker sent nothing before the page loaded, so one position update is
                    // sent now if the video is already playing.
                    adWebView.post(() -> {
                        if (exoPlayer == null) return;
                        long durMs = Math.max(0L, exoPlayer.getDuration());
                        long posMs = Math.max(0L, exoPlayer.getCurrentPosition());
                        if (exoPlayer.isPlaying()) {
                            postJs(String.format(Locale.US,
                                    "window.NativeVideo_onTime(%d,%d);", posMs, durMs));
                        }
                    });
                }

                // Removes the loader even when loading fails, so the spinner does not hang.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    hideLoaderFromJs();
                }

                // Returning true tells WebView the app dealt with the lost renderer; the dead view
                // is detached and destroyed and the ad ends.
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    try {
                        hideLoaderFromJs();
                        if (view.getParent() instanceof ViewGroup)
                            ((ViewGroup) view.getParent()).removeView(view);
                        view.destroy();
                    } catch (Throwable t) {
                        Log.e(TAG, "Render gone cleanup", t);
                    }
                    adWebView = null;
                    finishAd();
                    // The activity finishes instead of the process being killed.
                    return true;
                }
            });


            // A null or blank template fails the ad before anything is loaded.
            String html = cache.processHtmlTemplate(currentAdUnit);
            if (html == null || html.trim().isEmpty()) {
                reportAdErrorAndFinishActivity("Error processing ad template", adData);
                return;
            }
            // The fixed base URL is what relative URLs in the template resolve against.
            adWebView.loadDataWithBaseURL("https://ad.local/", html, "text/html", "utf-8", null);

        } catch (Exception ex) {
            // adData may still be null here if the failure came before it was built.
            Log.e(TAG, "Error setting up the ad", ex);
            reportAdErrorAndFinishActivity("Error setting up the ad: " + ex, adData);
        } finally {
            // Also runs after a successful setup, so the cache entry is dropped as soon as the ad
            // is set up.
            AdCacheManager cache = AdCacheManager.getInstance(this);
            if (cache != null) cache.removeAdUnit(currentAdUnit);
        }
    }

    /**
     * Failures are only logged; the ad continues with the bars shown.
     */
    private void tryHideSystemUIBars() {
        try {
            // API 30+ uses the insets controller, and bars come back only briefly on a swipe.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.systemBars());
                    insetsController.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    );
                }
            } else {
                // Older versions use the immersive-sticky flags, which have the same swipe
                // behavior.
                View decorView = getWindow().getDecorView();
                int uiOptions =
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                decorView.setSystemUiVisibility(uiOptions);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error hiding system UI bars!");
        }
    }

    /**
     * Wraps the page's NativeVideoShim.muted setter so a set to false is dropped unless it comes
     * during a click on volumeIconButton. The capture-phase listener sets allow before other click
     * handlers run, and setTimeout 0 clears it right after, so only that click can unmute.
     */
    private void injectMuteGuard() {
        // Does nothing if the shim is missing or its muted property has no setter.
        postJs("(function(){try{"
                + "  var allow=false;"
                + "  function markUI(){allow=true;setTimeout(function(){allow=false;},0);}"
                + "  var btn=document.getElementById('volumeIconButton');"
                + "  if(btn){btn.addEventListener('click',markUI,true);}/* capture phase */"
                + "  if(window.NativeVideoShim){"
                + "    var d=Object.getOwnPropertyDescriptor(window.NativeVideoShim,'muted');"
                + "    if(d && d.set){"
                + "      var _get=d.get, _set=d.set;"
                + "      Object.defineProperty(window.NativeVideoShim,'muted',{"
                + "        configurable:true, enumerable:true,"
                + "        get:function(){return _get.call(window.NativeVideoShim);},"
                + "        set:function(v){"
                + "          if(v===false && !allow){return;}/* swallow auto-unmute */"
                + "          _set.call(window.NativeVideoShim,v);"
                + "        }"
                + "      });"
                + "    }"
                + "  }"
                + "}catch(e){}})();"
        );
        // Sends the persisted mute state so the page starts in step with the native volume.
        postJs("try{window.NativeVideo_onEvent({type:'muted', value:"
                + (persistedMuted ? "true" : "false") + "});}catch(e){}");
    }

    /**
     * Shows the video 1.2 s after playback starts if the page has not revealed it yet. It does not
     * fire onAdStarted; maybeRevealOnReadyOnly still does that once the page finishes.
     */
    private void ensurePlayerVisibleIfWebViewSlow() {
        tickHandler.postDelayed(() -> {
            // Buffering counts too, so a stall right after start still reveals the player.
            if (playerView.getVisibility() != View.VISIBLE && videoReady && exoPlayer != null &&
                    (exoPlayer.isPlaying() || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)) {
                playerView.setVisibility(View.VISIBLE);
                playerView.setAlpha(1f);
            }
        }, 1200);
    }

    /**
     * Reveals the video only when both the page and the video are ready, and only once. The
     * adStartedFired check stops later calls from firing onAdStarted again, and still lets a
     * player that the slow-page fallback already showed get its mute state and onAdStarted.
     */
    private void maybeRevealOnReadyOnly() {
        // Called from both the player and page paths; whichever arrives second passes this check.
        if (!pageFinished || !videoReady) return;

        if (!adStartedFired) {
            playerView.setVisibility(View.VISIBLE);
            playerView.setAlpha(1f);
            if (exoPlayer != null) {
                // Volume is applied at reveal so a mute the page asked for before this point takes
                // effect.
                exoPlayer.setVolume(persistedMuted ? 0f : 1f);
            }
            tryFireOnStartEvent();
        }
    }

    // Keeps nudging playback until the position is seen advancing.
    private void startPlayingWatchdog() {
        // One-element array so the anonymous Runnable can update the last seen position across
        // runs.
        final long[] lastPos = {-1};

        Runnable check = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer == null) return;

                int st = exoPlayer.getPlaybackState();
                boolean buffering = (st == Player.STATE_BUFFERING);
                boolean readyish = (st == Player.STATE_READY);
                long posNow = exoPlayer.getCurrentPosition();

                // Progress means over 250 ms gained between checks. With checks 800 ms apart, 1000
                // then 1900 is progress, 1000 then 1200 is not; the first check always counts as
                // no progress.
                boolean noProgress = (lastPos[0] < 0 || posNow <= lastPos[0] + 250);
                lastPos[0] = posNow;

                // Buffering gets a slower 1 s recheck without a nudge.
                if (buffering) {
                    tickHandler.postDelayed(this, 1000);
                    return;
                }

                // Ready but paused: starts playback, which makes the video play even if the page
                // never calls play.
                if (readyish && !exoPlayer.isPlaying()) {
                    exoPlayer.play();
                    tickHandler.postDelayed(this, 800);
                    return;
                }

                // Playing but stuck: calls play again and rechecks.
                if (readyish && exoPlayer.isPlaying() && noProgress) {
                    exoPlayer.play();
                    tickHandler.postDelayed(this, 800);
                    return;
                }

                // Position advanced, so the watchdog stops for good.
                if (!noProgress) {
                    return;
                }

                // Covers other states such as idle, which only recheck.
                tickHandler.postDelayed(this, 800);
            }
        };
        // The first check runs 800 ms after the first READY.
        tickHandler.postDelayed(check, 800);
    }

    /**
     * Cancels the page's load timeout, if it defines one, before hiding the loader.
     */
    private void clearTimeoutAndHideLoader() {
        postJs("try{window.__bb_clearLoadTimeout&&window.__bb_clearLoadTimeout()}catch(_){ }");
        hideLoaderFromJs();
    }

    /**
     * Six attempts at 0, 100, 200, 300, 400 and 500 ms; any later tickHandler clear cancels those
     * still pending.
     */
    private void hideLoaderNowAndRetry() {
        for (int i = 0; i < 6; i++) {
            tickHandler.postDelayed(this::hideLoaderFromJs, i * 100);
        }
    }

    /**
     * Calls the page's own hide function if present, then also hides the overlay directly in case
     * the page lacks that function.
     */
    private void hideLoaderFromJs() {
        postJs("try{window.__bb_hideLoader&&window.__bb_hideLoader()}catch(_){}");
        // Fades the overlay to transparent and removes it from layout 200 ms later.
        postJs("(function(){var el=document.getElementById('loadingOverlay');if(!el)return;el.style.opacity='0';setTimeout(function(){el.style.display='none'},200);})();");
    }

    /**
     * Delivers held events once the page is loaded; called from the player callbacks and from
     * onPageFinished, so events are sent whichever side is ready second.
     */
    private void flushJsBridge() {
        if (!pageFinished || adWebView == null) return;
        // canplay goes before playing, and each flag is cleared after sending so an event is sent
        // once.
        if (queuedCanPlayEvent) {
            postJs(String.format(Locale.US,
                    "window.NativeVideo_onEvent({type:'canplay', duration:%d});",
                    queuedDurationMs));
            queuedCanPlayEvent = false;
        }
        if (queuedPlayingEvent) {
            postJs("window.NativeVideo_onEvent({type:'playing'});");
            queuedPlayingEvent = false;
        }
        // Runs on every flush, even with nothing queued.
        clearTimeoutAndHideLoader();
    }

    /**
     * The flag is checked inside the posted runnable, so several reveal calls queued together
     * still produce one onAdStarted. With no listener the flag stays false and a later reveal can
     * try again.
     */
    private void tryFireOnStartEvent() {
        mainHandler.post(() -> {
            AdEventListener listener = LorvoRoAds.getAppropriateAdEventListener(currentAdUnit);
            if (!adStartedFired && listener != null) {
                listener.onAdStarted(adData);
                adStartedFired = true;
            }
        });
    }

    /**
     * Single exit path; the finishing flag makes later calls from errors, the bridge or the
     * renderer loss do nothing.
     */
    private void finishAd() {
        if (finishing) return;
        finishing = true;

        // Stops all pending ticks, watchdog checks and retries before the player they touch is
        // released.
        tickHandler.removeCallbacksAndMessages(null);
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        // Repeats the removal done in onCreate's finally.
        AdCacheManager cache = AdCacheManager.getInstance(this);
        if (cache != null) cache.removeAdUnit(currentAdUnit);

        // Notifies the SDK before the activity finishes.
        LorvoRoAds.reportAdDismissed();

        finish();
    }

    /**
     * Empty on purpose, like the key handlers below, so back cannot close the ad.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returning true consumes the back key before any view receives it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Second guard for a back key that reaches onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gives focus changes the same pause and resume handling as the lifecycle, and tells the page
     * through its onFocus and onBlur functions if they exist.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Resumes only a pause that focus loss caused while the video was playing, and only once
        // the video is ready.
        if (hasFocus) {
            tryHideSystemUIBars();

            if (adWebView != null) adWebView.evaluateJavascript("try{onFocus&&onFocus()}catch(_){ }", null);
            // Clearing wasPlayingBeforePause after play stops onResume from resuming a second
            // time.
            if (exoPlayer != null && videoReady && pausedByFocusLoss && wasPlayingBeforePause) {
                exoPlayer.play();
                wasPlayingBeforePause = false;
            }
            pausedByFocusLoss = false;
        } else {
            // The OR keeps a true value already recorded by another pause path.
            if (exoPlayer != null) {
                // Calling both setPlayWhenReady(false) and pause leaves playback stopped until
                // something calls play again.
                wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.pause();
            }
            if (adWebView != null) adWebView.evaluateJavascript("try{onBlur&&onBlur()}catch(_){ }", null);
            tickHandler.removeCallbacksAndMessages(null);
            pausedByFocusLoss = true;
        }
    }

    /**
     * Restores the WebView, the volume and, if a pause path recorded playing, the playback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adWebView != null) adWebView.onResume();
        if (exoPlayer != null) {
            exoPlayer.setVolume(persistedMuted ? 0f : 1f);
        }

        // Unlike the focus handler, this does not check pausedByFocusLoss.
        if (exoPlayer != null && videoReady && wasPlayingBeforePause) {
            exoPlayer.play();
            wasPlayingBeforePause = false;
        }
    }

    @Override
    protected void onPause() {
        if (adWebView != null) adWebView.onPause();
        if (exoPlayer != null) {
            // Like the focus handler, the OR keeps the value of onUserLeaveHint, which has already
            // paused the player when the user leaves with the home key.
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        tickHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Pauses again without recording state, so the flag set by onPause decides what resumes.
     */
    @Override
    protected void onStop() {
        if (adWebView != null) adWebView.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        super.onStop();
    }

    /**
     * Runs when the user leaves with the home key, before onPause, and records whether playback
     * was running.
     */
    @Override
    protected void onUserLeaveHint() {
        if (exoPlayer != null) {
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        super.onUserLeaveHint();
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN means the UI is no longer visible, so playback is paused and the
     * record kept for resume.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Other trim levels are passed to super only.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if (exoPlayer != null) {
                wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.pause();
                tickHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Entering or leaving multi-window mode pauses only when this window has lost focus.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (exoPlayer != null && !hasWindowFocus()) {
            wasPlayingBeforePause = exoPlayer.isPlaying() || wasPlayingBeforePause;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
            tickHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Covers an activity destroyed without finishAd; after finishAd exoPlayer is null, so it is
     * not released twice.
     */
    @Override
    protected void onDestroy() {
        tickHandler.removeCallbacksAndMessages(null);
        if (adWebView != null) {
            adWebView.destroy();
        }
        // onDestroy does not stop the player first; release alone frees it.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroy();
    }
}
