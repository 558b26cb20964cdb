/*
 * Starts the video player as the ad SDK would. It does the ad SDK's part and no more: a
 * TextureView, a media file, a view controller and a listener that print what they hear; then
 * builder, prepare, playForDuration, seek, mute, pause, resume, release, and a missing file.
 * Run: mvn -q test -Dtest=AdPlayerExample
 */
package com.elvovia.ad.internal.movie.exoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.elvovia.ad.internal.PlayerError;
import com.elvovia.ad.internal.ad.PlaybackConfig;
import com.elvovia.ad.internal.view.PlayerViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdPlayerExample {

    /**
     * The Robolectric application; its cache folder holds the media files written below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private final PlayerViewController viewController = new PlayerViewController() {
        public void onSeek() { System.out.println("view controller: onSeek"); }
        public void onPause() { System.out.println("view controller: onPause"); }
        public void onPlay() { System.out.println("view controller: onPlay"); }
    };

    private final PlayerEventListener listener = new PlayerEventListener() {
        public void onReady() { System.out.println("listener: onReady"); }
        public void onBuffering() { System.out.println("listener: onBuffering"); }
        public void onEnded() { System.out.println("listener: onEnded"); }
        public void onError(PlayerError error) {
            System.out.println("listener: onError " + error.code + " " + error.exception);
        }
    };

    /**
     * Builds a player as the SDK does: default buffers through a null BufferSettings and the given
     * deadline. setCallback comes before build, since VideoPlayerImplTest shows build throws
     * IllegalStateException without a callback.
     */
    private VideoPlayerImpl build(File media, long durationMs) {
        PlayerResourceBuilderImpl builder = new PlayerResourceBuilderImpl(context,
                new DefaultMediaSourceFactory(context), new TextureView(context), viewController,
                MediaItem.fromUri(Uri.fromFile(media)), new PlaybackConfig(null, durationMs));
        builder.setCallback(listener);
        return builder.build();
    }

    /**
     * Moves the main looper's clock on by ms and runs each task due by then.
     * SystemClock.uptimeMillis moves with it, and that is the clock the player's position follows.
     * waitMs(0) runs only tasks already due.
     */
    private static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        File media = new File(context.getCacheDir(), "ad.mp4");
        // The ExoPlayer class used here only checks that the file exists, so these bytes are never
        // parsed.
        Files.write(media.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        VideoPlayerImpl player = build(media, 3000);
        player.prepare();
        // Runs the buffering and ready states that prepare posted; the position cannot advance
        // before the state is ready.
        waitMs(0);
        player.playForDuration();
        waitMs(1000);
        // Play is on and the state is ready, so this prints 1000, as VideoPlayerImplTest asserts.
        System.out.println("position after 1 s of play: " + player.getPosition() + " ms");
        player.seek(5000);
        System.out.println("position after seek(5000): " + player.getPosition() + " ms");
        // False turns the sound off, so the next line prints false.
        player.setMuted(false);
        System.out.println("sound on after setMuted(false): " + player.isSoundOn());
        System.out.println("waiting 4 s, past the 3 s deadline");
        // playForDuration armed a 3000 ms deadline at 0 ms and seek restarted it at 1000 ms, so
        // the deadline error should print about 3 s into this wait.
        waitMs(4000);
        player.pause();
        player.resume();
        System.out.println("waiting 4 s after pause and resume");
        waitMs(4000);
        player.release();

        System.out.println("a missing media file:");
        // No file is written under this name, so prepare leads to error 2005, printed as
        // EXOPLAYER_IO_FILE_NOT_FOUND with its PlaybackException.
        VideoPlayerImpl missing = build(new File(context.getCacheDir(), "missing.mp4"), 3000);
        missing.prepare();
        waitMs(0);
        missing.release();
    }
}
