package com.calvezo.app.event;

/**
 * Activity of the VOD request service; may be posted from its worker threads.
 */
public abstract class RobospiceEvent {

    /** Requests started running. */
    public static class RequestsInProgress extends RobospiceEvent {
    }

    /** Every pending request has finished. */
    public static class AllRequestComplete extends RobospiceEvent {
    }
}
