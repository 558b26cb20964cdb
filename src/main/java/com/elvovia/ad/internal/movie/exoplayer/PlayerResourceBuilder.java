/*
 * Makes a VideoPlayer once its callback is set.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PlayerResourceBuilder {

    void setCallback(@Nullable PlayerEventListener callback);

    @NonNull
    VideoPlayer build();
}
