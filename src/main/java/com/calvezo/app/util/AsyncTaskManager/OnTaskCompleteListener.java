package com.calvezo.app.util.AsyncTaskManager;

/**
 * Told when a Task run by an AsyncTaskManager ends or is cancelled.
 */
public interface OnTaskCompleteListener {
    /**
     * Gets the finished or cancelled task itself, not just its result.
     */
    void onTaskComplete(Task task);
}
