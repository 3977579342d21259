package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' {@code ResultCallback} (play-services-base is not served):
 * gets a {@link PendingResult}'s result on the main thread.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
