/*
 * Hears a VideoPlayer's state changes and errors.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.PlayerError;

public interface PlayerEventListener {

    void onReady();

    void onBuffering();

    void onEnded();

    void onError(@NonNull PlayerError error);
}
