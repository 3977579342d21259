/*
 * Lists the states a player moves through and gives a predicate for each one, plus two grouped
 * checks for prepared and inactive.
 */
package com.calvezo.player.core;

public enum PlaybackState {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    BUFFERING,
    SEEKING,
    COMPLETED,
    ERROR;

    public boolean isIdle() {
        return this == IDLE;
    }

    public boolean isPreparing() {
        return this == PREPARING;
    }

    /**
     * True from PREPARED through COMPLETED; IDLE, PREPARING and ERROR are the only states that
     * give false.
     */
    public boolean isPrepared() {
        return this == PREPARED || this == PLAYING || this == PAUSED || this == BUFFERING || this == SEEKING || this == COMPLETED;
    }

    public boolean isPlaying() {
        return this == PLAYING;
    }

    public boolean isPaused() {
        return this == PAUSED;
    }

    public boolean isBuffering() {
        return this == BUFFERING;
    }

    public boolean isSeeking() {
        return this == SEEKING;
    }

    public boolean isCompleted() {
        return this == COMPLETED;
    }

    public boolean isError() {
        return this == ERROR;
    }

    /**
     * PAUSED counts as inactive, but PREPARED, BUFFERING and SEEKING do not.
     */
    public boolean isInactive() {
        return this == IDLE || this == COMPLETED || this == ERROR || this == PAUSED;
    }
}
