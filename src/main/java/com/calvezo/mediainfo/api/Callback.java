package com.calvezo.mediainfo.api;

/**
 * Receives the result of an asynchronous MediaInfoManager request on the main thread.
 */
public interface Callback<T> {

    void onSuccess(T result);

    /**
     * Called instead of onSuccess, with the error the request threw.
     */
    void onFailure(Throwable throwable);
}
