package com.calvezo.player.controller.event;

/**
 * Event model for watch timeout event bus communication.
 */
public abstract class WatchTimeoutControllerEvent extends ControllerEvent {

    /**
     * Posted when the watch timeout value changes.
     */
    public static final class TimeoutChanged extends WatchTimeoutControllerEvent {

        /**
         * Timeout length in milliseconds.
         */
        private final long mTimeout;

        public TimeoutChanged(final long timeout) {
            mTimeout = timeout;
        }

        /**
         * Returns current timeout.
         * @return timeout in milliseconds
         */
        public long getTimeout() {
            return mTimeout;
        }
    }

    /**
     * Posted when the watch timeout runs out; carries no data.
     */
    public static final class TimeoutExpired extends WatchTimeoutControllerEvent {
    }
}
