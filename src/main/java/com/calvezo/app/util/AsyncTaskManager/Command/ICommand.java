package com.calvezo.app.util.AsyncTaskManager.Command;

/**
 * Work a Task runs off the main thread; its result goes to the screen's task handler.
 */
public interface ICommand {
    /**
     * Runs off the main thread, so it must not touch views.
     */
    Object run();
}
