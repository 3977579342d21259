package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' {@code PendingResult} (play-services-base is not served): a
 * result to come, handed to its callback on the main thread, also when the callback is set after
 * the result is ready.
 */
public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
