/*
 * Groups one handler interface per NetworkEvent type, each with an onEventMainThread method.
 */
package com.calvezo.app.event;

/**
 * Handlers of {@link NetworkEvent}s.
 */
public interface NetworkEventListener {

    interface NetworkStateChanged extends NetworkEventListener {
        void onEventMainThread(NetworkEvent.NetworkStateChanged event);
    }
}
