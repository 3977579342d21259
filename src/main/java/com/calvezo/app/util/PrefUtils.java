/*
 * Keeps a flag in default shared preferences recording that the user has learned the navigation
 * drawer. The flag reads false until markDrawerLearned sets it.
 */
package com.calvezo.app.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefUtils {
    public static final String PREF_DRAWER_LEARNED = "pref_drawer_learned";

    public static boolean isDrawerLearned(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_DRAWER_LEARNED,
                false);
    }

    public static void markDrawerLearned(final Context context) {
        // commit writes synchronously on the calling thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(PREF_DRAWER_LEARNED, true).commit();
    }
}
