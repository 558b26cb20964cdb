/*
 * Stand-in for media3's DefaultLoadControl (not served by the registries here): holds the four
 * buffer durations, checked by the same rule as the real builder.
 */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {

    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    private DefaultLoadControl(Builder builder) {
        this.minBufferMs = builder.minBufferMs;
        this.maxBufferMs = builder.maxBufferMs;
        this.bufferForPlaybackMs = builder.bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs;
    }

    public static final class Builder {

        /**
         * In this stub, durations that are never set stay zero, while media3's Builder starts from
         * its defaults of 50000, 50000, 2500 and 5000 ms.
         */
        private int minBufferMs;
        private int maxBufferMs;
        private int bufferForPlaybackMs;
        private int bufferForPlaybackAfterRebufferMs;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            if (bufferForPlaybackMs < 0 || bufferForPlaybackAfterRebufferMs < 0
                    || minBufferMs < bufferForPlaybackMs || minBufferMs < bufferForPlaybackAfterRebufferMs
                    || maxBufferMs < minBufferMs) {
                throw new IllegalArgumentException("invalid buffer durations");
            }
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(this);
        }
    }
}
