package com.calvezo.player.exception;

/**
 * Exception thrown when player is in illegal state to perform an action.
 */
public class IllegalPlayerStateException extends Exception {

    /**
     * Checked exception, unlike PlayerException, so callers must handle or declare it where a
     * player action is refused because of state.
     */
    public IllegalPlayerStateException() {}

    public IllegalPlayerStateException(String detailMessage) {
        super(detailMessage);
    }

    public IllegalPlayerStateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public IllegalPlayerStateException(Throwable throwable) {
        super(throwable);
    }

}
