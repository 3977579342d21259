package com.calvezo.app.util.AsyncTaskManager;

/**
 * Told of a Task's progress message and of its end.
 */
public interface IProgressTracker {
    /**
     * Progress arrives as text to show, not as a number.
     */
    void onProgress(String message);

    void onComplete();
}
