/*
 * Checks the ad video player, built through PlayerResourceBuilderImpl, under Robolectric's main
 * looper with the ExoPlayer class used here. Building must pass the player the builder's item,
 * view and buffer settings, must start it paused, and must fail without a callback. Controls move
 * the position and reach the view controller in order. The playForDuration deadline is reported
 * once, and a seek restarts it. Player errors map to ErrorCode values. The listener and view
 * controller record into shared lists, so each assertion compares a whole order of calls.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.PlayerError;
import com.elvovia.ad.internal.ad.BufferSettings;
import com.elvovia.ad.internal.ad.PlaybackConfig;
import com.elvovia.ad.internal.view.PlayerViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TextureView textureView = new TextureView(context);
    /**
     * The view controller and the listener both append here, so one list shows the order of their
     * calls across the two.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<PlayerError> errors = new ArrayList<>();

    private final PlayerViewController viewController = new PlayerViewController() {
        public void onSeek() { heard.add("onSeek"); }
        public void onPause() { heard.add("onPause"); }
        public void onPlay() { heard.add("onPlay"); }
    };

    private final PlayerEventListener listener = new PlayerEventListener() {
        public void onReady() { heard.add("onReady"); }
        public void onBuffering() { heard.add("onBuffering"); }
        public void onEnded() { heard.add("onEnded"); }
        public void onError(PlayerError error) { errors.add(error); }
    };

    /**
     * Only ad.mp4 gets content, and every other name stays absent, so prepare on it reports file
     * not found. Three bytes are enough because the player only checks that the file exists.
     */
    private PlayerResourceBuilderImpl builder(String fileName, PlaybackConfig config) throws Exception {
        File media = new File(context.getCacheDir(), fileName);
        if (fileName.equals("ad.mp4")) {
            Files.write(media.toPath(), new byte[] {1, 2, 3});
        }
        return new PlayerResourceBuilderImpl(context, new DefaultMediaSourceFactory(context), textureView,
                viewController, MediaItem.fromUri(Uri.fromFile(media)), config);
    }

    private VideoPlayerImpl build(String fileName, Long durationMs) throws Exception {
        PlayerResourceBuilderImpl builder = builder(fileName, new PlaybackConfig(null, durationMs));
        builder.setCallback(listener);
        return builder.build();
    }

    private static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void buildHandsThePlayerItsItemViewAndConfiguredBuffers() throws Exception {
        // These durations pass DefaultLoadControl's checks: 1000 and 2000 are at most the 4000
        // minimum, which is at most the 8000 maximum.
        PlayerResourceBuilderImpl builder = builder("ad.mp4", new PlaybackConfig(new BufferSettings(4000, 8000, 1000, 2000), null));
        builder.setCallback(listener);
        VideoPlayerImpl player = builder.build();

        // assertSame shows that the builder's MediaItem and the view reach the player as the same
        // objects.
        assertSame(builder.mediaItem, player.player.mediaItem);
        assertSame(textureView, player.player.textureView);
        // The player is built paused, and the position runs only once playForDuration or resume
        // starts it.
        assertFalse(player.player.playWhenReady);
        DefaultLoadControl loadControl = player.player.loadControl;
        assertEquals(Arrays.asList(4000, 8000, 1000, 2000), Arrays.asList(loadControl.minBufferMs,
                loadControl.maxBufferMs, loadControl.bufferForPlaybackMs, loadControl.bufferForPlaybackAfterRebufferMs));
    }

    @Test
    public void buildFallsBackToDefaultBuffersAndNeedsACallback() throws Exception {
        // With a null PlaybackConfig, build first fails because no callback is set. It then gives
        // the player 50000, 50000, 2500 and 5000 ms, the values BufferSettings() also holds.
        PlayerResourceBuilderImpl builder = builder("ad.mp4", null);
        assertThrows(IllegalStateException.class, builder::build);

        builder.setCallback(listener);
        DefaultLoadControl loadControl = builder.build().player.loadControl;
        assertEquals(Arrays.asList(50000, 50000, 2500, 5000), Arrays.asList(loadControl.minBufferMs,
                loadControl.maxBufferMs, loadControl.bufferForPlaybackMs, loadControl.bufferForPlaybackAfterRebufferMs));
    }

    @Test
    public void playbackControlsReachThePlayerAndTheViewController() throws Exception {
        VideoPlayerImpl player = build("ad.mp4", null);
        player.prepare();
        // Runs the two states prepare posted; the listener hears both, and the view controller
        // hears nothing.
        waitMs(0);
        assertEquals(Arrays.asList("onBuffering", "onReady"), heard);

        player.playForDuration();
        waitMs(1000);
        // Play is on and the state is ready, so the position follows the 1000 ms the looper clock
        // moved.
        assertEquals(1000, player.getPosition());
        player.seek(5000);
        player.pause();
        waitMs(1000);
        // Seek sets 5000 and pause stops the clock, so the 1000 ms wait leaves the position at
        // 5000.
        assertEquals(5000, player.getPosition());
        player.resume();
        waitMs(500);
        // Resume restarts the clock: 5000 + 500 = 5500.
        assertEquals(5500, player.getPosition());
        // seek, pause and resume each reach the view controller once; playForDuration adds nothing
        // to either list.
        assertEquals(Arrays.asList("onBuffering", "onReady", "onSeek", "onPause", "onPlay"), heard);

        // Sound starts on. setMuted(false) turns it off and setMuted(true) turns it back on, so
        // isSoundOn ends equal to the last argument.
        assertTrue(player.isSoundOn());
        player.setMuted(false);
        assertFalse(player.isSoundOn());
        player.setMuted(true);
        assertTrue(player.isSoundOn());
        player.release();
        assertTrue(errors.isEmpty());
    }

    @Test
    public void deadlinePassedIsReportedOnceAfterPlayForDuration() throws Exception {
        VideoPlayerImpl player = build("ad.mp4", 3000L);
        player.playForDuration();
        // The error is allowed only after 3000 ms and must come by 3500 ms. The 10 s wait after it
        // shows that it comes only once.
        waitMs(3000);
        assertTrue(errors.isEmpty());
        waitMs(500);
        assertEquals(1, errors.size());
        assertEquals(ErrorCode.EXOPLAYER_PLAYBACK_DEADLINE_EXCEEDED, errors.get(0).code);
        waitMs(10000);
        assertEquals(1, errors.size());
    }

    @Test
    public void deadlineIsCancelledByPauseResumeAndReleaseAndRestartedBySeek() throws Exception {
        VideoPlayerImpl player = build("ad.mp4", 3000L);
        player.playForDuration();
        player.pause();
        // Between arming and release come pause, seek, resume and a second playForDuration; 10 s
        // later nothing has been reported.
        player.seek(0);
        player.resume();
        player.playForDuration();
        player.release();
        waitMs(10000);
        assertTrue(errors.isEmpty());

        VideoPlayerImpl rearmed = build("ad.mp4", 3000L);
        rearmed.playForDuration();
        waitMs(2000);
        // The seek at 2000 ms restarts the 3000 ms deadline. No error comes at 5000 ms and one
        // comes by 5500 ms, whereas a deadline kept from 0 ms would have fired by 3500 ms.
        rearmed.seek(0);
        waitMs(3000);
        assertTrue(errors.isEmpty());
        waitMs(500);
        assertEquals(1, errors.size());
    }

    @Test
    public void playerErrorsAreMappedAndStatesForwardedButIdle() throws Exception {
        VideoPlayerImpl player = build("missing.mp4", null);
        player.prepare();
        waitMs(0);
        assertEquals(ErrorCode.EXOPLAYER_IO_FILE_NOT_FOUND, errors.get(0).code);
        // 2005 is ERROR_CODE_IO_FILE_NOT_FOUND, and the PlaybackException itself is kept as the
        // error's exception.
        assertEquals(2005, ((PlaybackException) errors.get(0).exception).errorCode);

        // 3000 matches none of the PlaybackException constants, so it falls to
        // EXOPLAYER_OTHER_ERROR, still carrying the same exception.
        PlaybackException unlisted = new PlaybackException("unlisted", null, 3000);
        player.onPlayerError(unlisted);
        assertEquals(ErrorCode.EXOPLAYER_OTHER_ERROR, errors.get(1).code);
        assertSame(unlisted, errors.get(1).exception);

        // The Player.Listener methods are called directly. STATE_IDLE reaches no one and
        // STATE_ENDED becomes onEnded; heard holds nothing else because the failed prepare
        // produced no states.
        player.onPlaybackStateChanged(Player.STATE_IDLE);
        player.onPlaybackStateChanged(Player.STATE_ENDED);
        assertEquals(Arrays.asList("onEnded"), heard);
    }
}
