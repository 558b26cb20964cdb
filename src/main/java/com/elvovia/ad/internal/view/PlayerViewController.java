/*
 * The ad SDK's view of a playing video, told when the player seeks, pauses and plays.
 */
package com.elvovia.ad.internal.view;

public interface PlayerViewController {

    void onSeek();

    void onPause();

    void onPlay();
}
