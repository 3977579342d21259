package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' {@code Result} (play-services-base is not served): the
 * outcome of an API call.
 */
public interface Result {
    Status getStatus();
}
