/*
 * The controls the ad SDK has over one ad video.
 */
package com.elvovia.ad.internal.movie.exoplayer;

public interface VideoPlayer {

    int getPosition();

    void seek(int milliseconds);

    void setMuted(boolean soundOn);

    boolean isSoundOn();

    void pause();

    void prepare();

    void resume();

    void playForDuration();
}
