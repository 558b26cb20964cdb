/*
 * The four buffer durations, in milliseconds, that PlayerResourceBuilderImpl hands to the
 * player's load control. A BufferSettings made without arguments holds ExoPlayer's own defaults.
 */
package com.elvovia.ad.internal.ad;

public final class BufferSettings {

    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    public BufferSettings() {
        this(50000, 50000, 2500, 5000);
    }

    public BufferSettings(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }
}
