/*
 * Builds an ExoPlayer for one media item and wraps it in a VideoPlayerImpl. The caller supplies
 * the context, source factory, texture view, view controller, item and an optional playback
 * config, then must call setCallback before build. build takes buffer durations from the config or
 * from BufferSettings defaults, binds the player to the main looper, and attaches the item and
 * texture view with play-when-ready off. It then hands the config's durationMs and the callback to
 * the new wrapper.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import android.content.Context;
import android.os.Looper;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import com.elvovia.ad.internal.ad.BufferSettings;
import com.elvovia.ad.internal.ad.PlaybackConfig;
import com.elvovia.ad.internal.view.PlayerViewController;
import com.safedk.android.internal.partials.LINEVideoBridge;

public final class PlayerResourceBuilderImpl implements PlayerResourceBuilder {

    @NonNull
    public final MediaSource.Factory mediaSourceFactory;
    @NonNull
    public final Context context;
    @NonNull
    public final TextureView textureView;
    @Nullable
    public final PlaybackConfig playbackConfig;
    @NonNull
    public final PlayerViewController viewController;
    @NonNull
    public final MediaItem mediaItem;
    /**
     * Stays null until setCallback runs, and build refuses to proceed while it is null, so this is
     * the one setter required before building.
     */
    @Nullable
    public PlayerEventListener callback = null;

    public PlayerResourceBuilderImpl(
            @NonNull Context context,
            @NonNull DefaultMediaSourceFactory mediaSourceFactory,
            @NonNull TextureView textureView,
            @NonNull PlayerViewController viewController,
            @NonNull MediaItem mediaItem,
            @Nullable PlaybackConfig playbackConfig) {
        this.context = context;
        this.mediaSourceFactory = mediaSourceFactory;
        this.textureView = textureView;
        this.viewController = viewController;
        this.mediaItem = mediaItem;
        this.playbackConfig = playbackConfig;
    }

    @Override
    public void setCallback(@Nullable PlayerEventListener callback) {
        this.callback = callback;
    }

    @Override
    @NonNull
    public VideoPlayerImpl build() {
        // Checked before any player is created, so a missing callback fails with
        // IllegalStateException without allocating anything.
        if (this.callback == null) {
            throw new IllegalStateException("PlayerResourceBuilderImpl.setCallback must be called.");
        }
        // Create the player.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this.context);
        builder.setMediaSourceFactory(this.mediaSourceFactory);
        BufferSettings bufferSettings =
                this.playbackConfig != null ? this.playbackConfig.bufferSettings : null;
        // A null config and a config without bufferSettings both fall back to a freshly
        // constructed BufferSettings, so the load control always gets explicit durations.
        if (bufferSettings == null) {
            bufferSettings = new BufferSettings();
        }
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        loadControlBuilder.setBufferDurationsMs(
                bufferSettings.minBufferMs,
                bufferSettings.maxBufferMs,
                bufferSettings.bufferForPlaybackMs,
                bufferSettings.bufferForPlaybackAfterRebufferMs);
        builder.setLoadControl(loadControlBuilder.build());
        // Uses the same main looper as VideoPlayerImpl's Handler, so player callbacks and deadline
        // polls run on one thread.
        builder.setLooper(Looper.getMainLooper());

        ExoPlayer player = builder.build();

        LINEVideoBridge.exoPlayer3SetMediaItem(player, this.mediaItem);
        // Keeps the player from starting on its own once prepared, which leaves starting to the
        // wrapper's later calls.
        player.setPlayWhenReady(false);
        LINEVideoBridge.exoPlayer3SetVideoTextureView(player, this.textureView);

        // create the VideoPlayerImpl.
        Long durationMs = this.playbackConfig != null ? this.playbackConfig.durationMs : null;
        return new VideoPlayerImpl(player, this.viewController, durationMs, this.callback);
    }
}
