package com.calvezo.app.event;

/**
 * Events of the service client (posted on the default EventBus).
 */
public abstract class ApiEvent {

    /**
     * The user logged in or out.
     */
    public static class AuthorizationChanged extends ApiEvent {
    }
}
