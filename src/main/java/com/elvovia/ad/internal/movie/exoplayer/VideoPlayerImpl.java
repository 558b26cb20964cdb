/*
 * Wraps an ExoPlayer behind the VideoPlayer interface and forwards its state and error events to
 * one PlayerEventListener, while telling the PlayerViewController about seek, pause and play. When
 * durationMs is set, seek and playForDuration arm a Deadline of now plus durationMs on the uptime
 * clock. That Deadline is polled every 500 ms through a main-looper Handler, and
 * EXOPLAYER_PLAYBACK_DEADLINE_EXCEEDED is reported once it has passed. pause, resume, release and
 * any re-arm cancel the pending poll by using the Deadline object as the Handler token.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.PlayerError;
import com.elvovia.ad.internal.view.PlayerViewController;
import com.safedk.android.internal.partials.LINEVideoBridge;

public final class VideoPlayerImpl implements VideoPlayer, Player.Listener {

    @NonNull
    public final ExoPlayer player;
    @NonNull
    public final PlayerViewController viewController;
    @NonNull
    public final Handler handler;
    @NonNull
    public final PlayerEventListener eventListener;
    /**
     * Milliseconds allowed after seek or playForDuration before the deadline error fires; null
     * disables the deadline entirely.
     */
    @Nullable
    public final Long durationMs;
    // The currently registered deadline, if any.
    @Nullable
    public Deadline pendingDeadline;

    /**
     * The token passed to {@link Handler#postAtTime} and removeCallbacksAndMessages to check if
     * our deadline is passed or not.
     */
    public static final class Deadline {
        /**
         * Absolute SystemClock.uptimeMillis value past which the error is reported. The Handler
         * matches the token by identity, so each arm allocates a fresh instance.
         */
        public final long uptimeMillis;

        public Deadline(long uptimeMillis) {
            this.uptimeMillis = uptimeMillis;
        }
    }

    public VideoPlayerImpl(
            @NonNull ExoPlayer player,
            @NonNull PlayerViewController viewController,
            @Nullable Long durationMs,
            @NonNull PlayerEventListener eventListener) {
        this.player = player;
        // Registering here starts state and error callbacks to eventListener as soon as the
        // wrapper exists, even before prepare.
        this.player.addListener(this);

        this.handler = new Handler(Looper.getMainLooper());
        this.viewController = viewController;
        this.durationMs = durationMs;
        this.eventListener = eventListener;
        this.pendingDeadline = null;
    }

    @Override
    public int getPosition() {
        return (int) this.player.getCurrentPosition();
    }


    @Override
    public void seek(int milliseconds) {
        this.player.seekTo(milliseconds);
        this.viewController.onSeek();

        // Cancels any earlier deadline before arming a new one, so only one poll chain is ever
        // alive. The new limit counts from the moment of the seek, not from the media position.
        Deadline deadline = this.pendingDeadline;
        if (deadline != null) {
            this.handler.removeCallbacksAndMessages(deadline);
            this.pendingDeadline = null;
        }
        if (this.durationMs != null) {
            final Deadline newDeadline = new Deadline(SystemClock.uptimeMillis() + this.durationMs);
            this.pendingDeadline = newDeadline;
            // Called synchronously. With a non-negative durationMs the deadline lies in the
            // future, so this first call only schedules the first poll.
            checkDeadline(newDeadline);
        }
    }

    public void checkDeadline(@NonNull final Deadline deadline) {
        // Strictly greater, so a check landing exactly on the deadline schedules one more poll.
        // Example: arming at uptime 10000 with durationMs 3000 gives 13000, with polls scheduled
        // at 10500, 11000 and on to 13000 (not yet passed), then 13500, which reports the error
        // and stops rescheduling.
        if (SystemClock.uptimeMillis() > deadline.uptimeMillis) {
            this.eventListener.onError(new PlayerError(ErrorCode.EXOPLAYER_PLAYBACK_DEADLINE_EXCEEDED));
        } else {
            // The Deadline is passed as the token so removeCallbacksAndMessages(deadline) cancels
            // exactly this chain. The lambda captures the same instance, so every later poll keeps
            // that token.
            this.handler.postAtTime(() -> checkDeadline(deadline), deadline, SystemClock.uptimeMillis() + 500);
        }
    }

    @Override
    public void setMuted(boolean soundOn) {
        // true gives full volume and false silences, with no level in between; isSoundOn counts
        // any volume above zero as on.
        this.player.setVolume(soundOn ? 1.0F : 0.0F);
    }

    @Override
    public boolean isSoundOn() {
        return this.player.getVolume() > 0.0F;
    }


    @Override
    public void pause() {
        // Clears the deadline before pausing so a paused player is not reported as overdue; resume
        // does not re-arm it.
        Deadline deadline = this.pendingDeadline;
        if (deadline != null) {
            this.handler.removeCallbacksAndMessages(deadline);
            this.pendingDeadline = null;
        }
        LINEVideoBridge.exoPlayer3Pause(this.player);
        this.viewController.onPause();
    }

    @Override
    public void prepare() {
        this.player.prepare();
    }

    @Override
    public void resume() {
        // Cancels any deadline and arms none, so playback resumed this way has no time limit.
        Deadline deadline = this.pendingDeadline;
        if (deadline != null) {
            this.handler.removeCallbacksAndMessages(deadline);
            this.pendingDeadline = null;
        }
        LINEVideoBridge.exoPlayer3Play(this.player);
        this.viewController.onPlay();
    }

    @Override
    public void playForDuration() {
        // Starts playback, then replaces any pending deadline with one measured from now. With a
        // null durationMs it acts like resume except that the view controller is not notified.
        LINEVideoBridge.exoPlayer3Play(this.player);
        Deadline deadline = this.pendingDeadline;
        if (deadline != null) {
            this.handler.removeCallbacksAndMessages(deadline);
            this.pendingDeadline = null;
        }
        if (this.durationMs != null) {
            final Deadline newDeadline = new Deadline(SystemClock.uptimeMillis() + this.durationMs);
            this.pendingDeadline = newDeadline;
            checkDeadline(newDeadline);
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Only READY, BUFFERING and ENDED reach the listener; STATE_IDLE and any other value
        // produce no event.
        switch (playbackState) {
            case Player.STATE_READY:
                this.eventListener.onReady();
                break;
            case Player.STATE_BUFFERING:
                this.eventListener.onBuffering();
                break;
            case Player.STATE_ENDED:
                this.eventListener.onEnded();
                break;
            default:
                // do nothing.
                break;
        }
    }

    @Override
    public void onPlayerError(@NonNull final PlaybackException error) {
        ErrorCode code;
        // Maps the numeric PlaybackException code to its ErrorCode. For example, 2001 becomes
        // EXOPLAYER_IO_NETWORK_CONNECTION_FAILED, while unlisted codes such as 3000 fall back to
        // EXOPLAYER_OTHER_ERROR.
        switch(error.errorCode) {
            case PlaybackException.ERROR_CODE_UNSPECIFIED:
                code = ErrorCode.EXOPLAYER_UNSPECIFIED;
                break;
            case PlaybackException.ERROR_CODE_REMOTE_ERROR:
                code = ErrorCode.EXOPLAYER_REMOTE_ERROR;
                break;
            case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW:
                code = ErrorCode.EXOPLAYER_BEHIND_LIVE_WINDOW;
                break;
            case PlaybackException.ERROR_CODE_TIMEOUT:
                code = ErrorCode.EXOPLAYER_TIMEOUT;
                break;
            case PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK:
                code = ErrorCode.EXOPLAYER_FAILED_RUNTIME_CHECK;
                break;
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
                code = ErrorCode.EXOPLAYER_IO_UNSPECIFIED;
                break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                code = ErrorCode.EXOPLAYER_IO_NETWORK_CONNECTION_FAILED;
                break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                code = ErrorCode.EXOPLAYER_IO_NETWORK_CONNECTION_TIMEOUT;
                break;
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
                code = ErrorCode.EXOPLAYER_IO_INVALID_HTTP_CONTENT_TYPE;
                break;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                code = ErrorCode.EXOPLAYER_IO_BAD_HTTP_STATUS;
                break;
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                code = ErrorCode.EXOPLAYER_IO_FILE_NOT_FOUND;
                break;
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
                code = ErrorCode.EXOPLAYER_IO_NO_PERMISSION;
                break;
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
                code = ErrorCode.EXOPLAYER_IO_CLEARTEXT_NOT_PERMITTED;
                break;
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
                code = ErrorCode.EXOPLAYER_IO_READ_POSITION_OUT_OF_RANGE;
                break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                code = ErrorCode.EXOPLAYER_PARSING_CONTAINER_MALFORMED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                code = ErrorCode.EXOPLAYER_PARSING_MANIFEST_MALFORMED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                code = ErrorCode.EXOPLAYER_PARSING_CONTAINER_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                code = ErrorCode.EXOPLAYER_PARSING_MANIFEST_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                code = ErrorCode.EXOPLAYER_DECODER_INIT_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
                code = ErrorCode.EXOPLAYER_DECODER_QUERY_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                code = ErrorCode.EXOPLAYER_DECODING_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
                code = ErrorCode.EXOPLAYER_DECODING_FORMAT_EXCEEDS_CAPABILITIES;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                code = ErrorCode.EXOPLAYER_DECODING_FORMAT_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED:
                code = ErrorCode.EXOPLAYER_AUDIO_TRACK_INIT_FAILED;
                break;
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED:
                code = ErrorCode.EXOPLAYER_AUDIO_TRACK_WRITE_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_UNSPECIFIED:
                code = ErrorCode.EXOPLAYER_DRM_UNSPECIFIED;
                break;
            case PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED:
                code = ErrorCode.EXOPLAYER_DRM_SCHEME_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED:
                code = ErrorCode.EXOPLAYER_DRM_PROVISIONING_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR:
                code = ErrorCode.EXOPLAYER_DRM_CONTENT_ERROR;
                break;
            case PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED:
                code = ErrorCode.EXOPLAYER_DRM_LICENSE_ACQUISITION_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION:
                code = ErrorCode.EXOPLAYER_DRM_DISALLOWED_OPERATION;
                break;
            case PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR:
                code = ErrorCode.EXOPLAYER_DRM_SYSTEM_ERROR;
                break;
            case PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED:
                code = ErrorCode.EXOPLAYER_DRM_DEVICE_REVOKED;
                break;
            case PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED:
                code = ErrorCode.EXOPLAYER_DRM_LICENSE_EXPIRED;
                break;
            default:
                code = ErrorCode.EXOPLAYER_OTHER_ERROR;
                break;
        }
        // The exception travels with the mapped code, so the listener sees both.
        this.eventListener.onError(new PlayerError(code, error));
    }

    public void release() {
        // Cancels the poll chain first so no deadline check runs against a released player.
        Deadline deadline = this.pendingDeadline;
        if (deadline != null) {
            this.handler.removeCallbacksAndMessages(deadline);
            this.pendingDeadline = null;
        }
        LINEVideoBridge.exoPlayer3Release(player);
    }
}
