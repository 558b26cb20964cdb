/*
 * Stand-in for media3's DefaultMediaSourceFactory (not served by the registries here); the
 * ExoPlayer stand-in reads its media files itself.
 */
package androidx.media3.exoplayer.source;

import android.content.Context;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {

    public DefaultMediaSourceFactory(Context context) {
    }
}
