/*
 * Groups one handler interface per ClickEvent type, each with an onEventMainThread method.
 */
package com.calvezo.app.event;

/**
 * Handlers of {@link ClickEvent}s.
 */
public interface ClickEventListener {

    interface ErrorRetryClick extends ClickEventListener {
        void onEventMainThread(ClickEvent.ErrorRetryClick event);
    }
}
