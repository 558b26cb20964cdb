/*
 * Stand-in for media3's MediaSource (not served by the registries here); only its Factory type is
 * used.
 */
package androidx.media3.exoplayer.source;

public interface MediaSource {

    interface Factory {
    }
}
