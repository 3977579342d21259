/*
 * Static helpers for the music stream volume as a 0–100 percentage of the stream maximum, plus
 * calling-package lookup, OS name, BlackBerry detection and touch-screen support. Each volume
 * helper fetches the AudioManager from the application instance and converts between percent and
 * device steps with truncating arithmetic.
 */
package com.calvezo.app.util.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;

import com.calvezo.app.CalveZoTV;
import com.google.common.collect.Lists;

import java.util.List;

public class SupportUtils {

    public static void setMultimediaVolume(int volume) {
        Context context = CalveZoTV.getInstance();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int maxValue = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Input is clamped to 0..100, then scaled with truncating integer division: with 15 steps,
        // 50 becomes 15*50/100 = 7.
        volume = Math.min(Math.max(volume, 0), 100);
        volume = maxValue * volume / 100;

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public static int getMultimediaVolume() {
        Context context = CalveZoTV.getInstance();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int maxValue = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int value = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (maxValue > 0) {
            // Float division, then truncation: 7 of 15 steps gives 46.66, returned as 46. A zero
            // maximum returns 0 instead of dividing.
            return (int) (100 * value / (float) maxValue);
        }
        return 0;
    }

    public static int adjustMultimediaVolume(int adjustment) {
        Context context = CalveZoTV.getInstance();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // adjustment is passed as the direction argument of adjustStreamVolume, and FLAG_SHOW_UI
        // shows the system volume panel; the resulting percent is read back and rounded down.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjustment, AudioManager.FLAG_SHOW_UI);

        int maxValue = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int value = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (maxValue > 0) {
            return 100 * value / maxValue;
        }
        return 0;
    }

    public static List<String> getCallingPackages(Context context) {
        List<String> packages = Lists.newArrayList();
        // Uid 0 is skipped, and a failed lookup or null result leaves the list empty rather than
        // throwing.
        int containerUID = Binder.getCallingUid();
        if (containerUID != 0) {
            String[] containerPackages = null;
            try {
                containerPackages = context.getPackageManager().getPackagesForUid(containerUID);
            } catch (Exception e) {
                containerPackages = null;
            }
            if (containerPackages != null) {
                packages.addAll(Lists.newArrayList(containerPackages));
            }
        }
        return packages;
    }

    public static boolean isBlackberry() {
        if (getOsName().equalsIgnoreCase("qnx")) {
            return true;
        }
        return android.os.Build.PRODUCT.equalsIgnoreCase("blackberry");
    }

    public static String getOsName() {
        // Falls back to "Linux" when os.name is unset.
        return System.getProperty("os.name", "Linux");
    }

    public static boolean hasTouchScreen(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
}
