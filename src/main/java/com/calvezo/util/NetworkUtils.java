package com.calvezo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks shared by the VOD service and the local players.
 */
public final class NetworkUtils {

    /**
     * Milliseconds between checks. A wait can overrun its timeout by up to about this much.
     */
    private static final long POLL_INTERVAL = 250;

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Blocks the calling thread until a network is connected or the time runs out; tells which.
     */
    public static boolean waitForNetwork(Context context, long timeoutMs) {
        // Uses the wall clock, so a clock change during the wait shortens or lengthens it.
        long end = System.currentTimeMillis() + timeoutMs;
        // With a timeout of zero or less, the network is still checked once.
        while (!isNetworkAvailable(context)) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the wait counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
