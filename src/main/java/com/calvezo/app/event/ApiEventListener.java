/*
 * Groups one handler interface per ApiEvent type, each with an onEventMainThread method.
 */
package com.calvezo.app.event;

/**
 * Handlers of {@link ApiEvent}s.
 */
public interface ApiEventListener {

    interface AuthorizationChanged extends ApiEventListener {
        void onEventMainThread(ApiEvent.AuthorizationChanged event);
    }
}
