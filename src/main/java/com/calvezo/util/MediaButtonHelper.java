package com.calvezo.util;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the media buttons to a receiver component through AudioManager; where the platform
 * refuses, the failure is logged and the receiver keeps getting keys through its intent filter.
 */
public final class MediaButtonHelper {

    private static final String TAG = Log.makeLogTag(MediaButtonHelper.class);

    private MediaButtonHelper() {
    }

    /**
     * A RuntimeException from the platform is logged and swallowed, so the caller goes on either
     * way.
     */
    @SuppressWarnings("deprecation")
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        try {
            audioManager.registerMediaButtonEventReceiver(receiver);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot register media button receiver", e);
        }
    }

    /**
     * Failures are only logged here too.
     */
    @SuppressWarnings("deprecation")
    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        try {
            audioManager.unregisterMediaButtonEventReceiver(receiver);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot unregister media button receiver", e);
        }
    }
}
