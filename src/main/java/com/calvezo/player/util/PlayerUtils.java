/*
 * Static helpers for the player: asking a music player to pause through a broadcast, deciding
 * whether a screen counts as low, and formatting a duration as clock text.
 */
package com.calvezo.player.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.calvezo.util.Log;

import java.util.Locale;

/**
 * Player helpful utility methods
 */
public abstract class PlayerUtils {
    private static final String TAG = Log.makeLogTag(PlayerUtils.class);

    public static void pauseMusicPlayer(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null!");
            return;
        }
        // Sends an implicit broadcast with the action and a "command"="pause" extra. Any receiver
        // registered for that action gets it. A null context only logs a warning.
        Intent command = new Intent("com.android.music.musicservicecommand");
        command.putExtra("command", "pause");
        context.sendBroadcast(command);
    }

    public static boolean isLowScreen(Context context) {
        boolean isLow = false;
        if (context != null) {
            // The mask keeps only the screen-size bits of screenLayout.
            int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // Small and normal screens count as low at any density. Larger ones count as low only
            // at low or medium density. A null context gives false.
            if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                isLow = true;
            } else {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                isLow = metrics.densityDpi == DisplayMetrics.DENSITY_LOW || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM;
            }
        }
        return isLow;
    }

    public static String toTime(long timeMillis) {
        // For example, 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds,
        // formatted as "1:02:05". 65,000 ms gives "01:05".
        int timeSeconds = (int) timeMillis / 1000;
        int seconds = timeSeconds % 60;
        int minutes = (timeSeconds / 60) % 60;
        int hours = timeSeconds / 3600;

        // Hours appear only when nonzero and are not zero-padded. Minutes and seconds are always
        // two digits.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
