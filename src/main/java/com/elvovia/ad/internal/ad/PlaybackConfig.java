/*
 * How one ad video plays: its buffer settings (null for the defaults) and the milliseconds that
 * seek and playForDuration allow before the deadline error (null for no deadline).
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.Nullable;

public final class PlaybackConfig {

    @Nullable
    public final BufferSettings bufferSettings;
    @Nullable
    public final Long durationMs;

    public PlaybackConfig(@Nullable BufferSettings bufferSettings, @Nullable Long durationMs) {
        this.bufferSettings = bufferSettings;
        this.durationMs = durationMs;
    }
}
