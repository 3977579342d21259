package com.calvezo.app.event;

/**
 * Clicks that several screens react to.
 */
public abstract class ClickEvent {

    /**
     * The retry button of an error view was clicked.
     */
    public static class ErrorRetryClick extends ClickEvent {
    }
}
