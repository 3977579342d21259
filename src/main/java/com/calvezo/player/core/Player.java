/*
 * The contract that every player implements: opening a source, play, pause and seek with their
 * capability checks, volume control, position and duration queries, state and timeline access, and
 * release.
 */
package com.calvezo.player.core;

import com.calvezo.player.source.DataSource;

@SuppressWarnings("UnusedDeclaration")
public interface Player {

    void open(DataSource dataSource);

    void play();

    boolean canPlay();

    void pause();

    boolean canPause();

    void seekTo(int position);

    void setVolume(int volume);

    int getVolume();

    void muteVolume();

    int getPosition();

    int getDuration();

    int getBufferedPercent();

    PlaybackState getPlaybackState();

    PlaybackTimeline getPlaybackTimeline();

    void release();
}
