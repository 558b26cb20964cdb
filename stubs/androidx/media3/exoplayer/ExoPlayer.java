/*
 * Stand-in for media3's ExoPlayer, a renderer the registries here don't serve: it decodes and
 * shows nothing. prepare() moves an item whose file exists through STATE_BUFFERING to STATE_READY
 * and reports a missing file as error 2005; listeners hear on the builder's looper. The position
 * runs on the uptime clock while the player plays and is ready.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * media3's ExoPlayer is an interface; here it is a concrete class whose public fields the tests
 * read.
 */
public class ExoPlayer {

    public final DefaultLoadControl loadControl;
    public MediaItem mediaItem;
    public TextureView textureView;
    public boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;

    private final Handler handler;
    private final List<Player.Listener> listeners = new ArrayList<>();
    private float volume = 1.0F;
    private long position;
    private long positionAtUptime;

    private ExoPlayer(Builder builder) {
        this.loadControl = builder.loadControl;
        this.handler = new Handler(builder.looper);
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void prepare() {
        if (!new File(mediaItem.uri.getPath()).isFile()) {
            PlaybackException error = new PlaybackException("Source error: " + mediaItem.uri, null,
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            handler.post(() -> {
                for (Player.Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            });
            return;
        }
        handler.post(() -> setPlaybackState(Player.STATE_BUFFERING));
        handler.post(() -> setPlaybackState(Player.STATE_READY));
    }

    private void setPlaybackState(int state) {
        holdPosition();
        playbackState = state;
        for (Player.Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    public long getCurrentPosition() {
        boolean running = playWhenReady && playbackState == Player.STATE_READY;
        return running ? position + SystemClock.uptimeMillis() - positionAtUptime : position;
    }

    private void holdPosition() {
        position = getCurrentPosition();
        positionAtUptime = SystemClock.uptimeMillis();
    }

    public void seekTo(long positionMs) {
        holdPosition();
        position = positionMs;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        holdPosition();
        this.playWhenReady = playWhenReady;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * This stub stores the volume as given, while media3 clamps it to the range 0 to 1.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public static final class Builder {

        private DefaultLoadControl loadControl;
        private Looper looper;

        /**
         * This stub ignores the context and, below, the media source factory; media3's builder
         * uses them to make renderers and media sources.
         */
        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
