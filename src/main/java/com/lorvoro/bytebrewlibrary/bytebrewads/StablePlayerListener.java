/*
 * Adapts the player's large Player.Listener interface to a four-method Callbacks interface.
 * Playback-state changes, playing-state changes, errors and the batched onEvents notification are
 * passed on unchanged. Every other listener method has an empty body, so those events are dropped.
 * The callbacks object is fixed at construction and may be null, in which case nothing is
 * forwarded.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * Player event forwarder that delegates the important playback events to its callbacks.
 */
class StablePlayerListener implements Player.Listener {

    /** Callback interface for important playback events. */
    public interface Callbacks {
        /**
         * Receives the player's state constants: idle, buffering, ready or ended.
         */
        void onPlaybackStateChanged(int state);
        void onIsPlayingChanged(boolean isPlaying);
        void onPlayerError(PlaybackException error);
        /**
         * The player calls this once per batch, after the individual callbacks for that batch,
         * with flags naming the changes that happened.
         */
        void onEvents(Player player, Player.Events events);
    }

    /**
     * May be null. Each forwarding method checks it, so an instance built with null can still be
     * registered but does nothing.
     */
    private final Callbacks callbacks;

    public StablePlayerListener(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Each of the four forwarding methods repeats this guard. Without it, a null callbacks
        // would throw inside the player's listener notification.
        if (callbacks != null) {
            callbacks.onPlaybackStateChanged(state);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (callbacks != null) {
            callbacks.onIsPlayingChanged(isPlaying);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (callbacks != null) {
            callbacks.onPlayerError(error);
        }
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        if (callbacks != null) {
            callbacks.onEvents(player, events);
        }
    }

    // --- Remaining callbacks are ignored ---

    @Override public void onTimelineChanged(Timeline timeline, int reason) { }
    @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) { }
    public void onStaticMetadataChanged(List<Metadata> metadataList) {}
    @Override public void onIsLoadingChanged(boolean isLoading) {}
    /**
     * Both this method and onIsLoadingChanged are empty, so loading changes are ignored whichever
     * one the player invokes.
     */
    @Override public void onLoadingChanged(boolean isLoading) {}
    @Override public void onAvailableCommandsChanged(Player.Commands commands) {}
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
    @Override public void onTracksChanged(Tracks tracks) {}
    @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
    @Override public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}
    /**
     * These play-when-ready notifications are ignored. Callers learn of playback only through
     * onPlaybackStateChanged and onIsPlayingChanged.
     */
    @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
    @Override public void onRepeatModeChanged(int repeatMode) {}
    @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
    @Override public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}
    /**
     * The player also calls onPlayerErrorChanged with null when an error is cleared. Since only
     * onPlayerError is forwarded, callbacks see errors but not their clearing.
     */
    @Override public void onPlayerErrorChanged(PlaybackException error) {}
    @Override public void onPositionDiscontinuity(int reason) {}
    /**
     * Both discontinuity overloads are empty. Seeks and period transitions reach callbacks only as
     * flags in onEvents.
     */
    @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}
    @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
    @Override public void onSeekBackIncrementChanged(long seekBackIncrementMs) {}
    @Override public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}
    @Override public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}
    @Override public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}
    @Override public void onVolumeChanged(float volume) {}
    @Override public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}
    @Override public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}
    @Override public void onDeviceVolumeChanged(int volume, boolean muted) {}
    @Override public void onVideoSizeChanged(VideoSize videoSize) {}
    @Override public void onSurfaceSizeChanged(int width, int height) {}
    @Override public void onRenderedFirstFrame() {}
    @Override public void onCues(CueGroup cueGroup) {}
    /**
     * Both cue overloads are empty, so subtitle cues are not handled.
     */
    @Override public void onCues(List<Cue> cues) {}

    public void onPlayerError(ExoPlaybackException error) {}
    public void onSeekProcessed() {}
}
