package com.calvezo.player.controller.event;

import com.calvezo.player.core.event.EventListener;

/**
 * Listeners for watch timeout event bus communication.
 */
public interface WatchTimeoutControllerEventListener extends EventListener {

    /**
     * Notifies about {@link WatchTimeoutControllerEvent.TimeoutChanged} event.
     */
    interface TimeoutChanged extends WatchTimeoutControllerEventListener {

        /**
         * Delivered on the main thread with the new timeout in milliseconds.
         */
        void onEventMainThread(final WatchTimeoutControllerEvent.TimeoutChanged event);
    }

    /**
     * Notifies about {@link WatchTimeoutControllerEvent.TimeoutExpired} event.
     */
    interface TimeoutExpired extends WatchTimeoutControllerEventListener {

        /**
         * Delivered on the main thread once the timeout has expired.
         */
        void onEventMainThread(final WatchTimeoutControllerEvent.TimeoutExpired event);
    }
}
