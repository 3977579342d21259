/*
 * Lazily created singleton that builds settings objects from the application's default shared
 * preferences on each call. Each getter starts from a cached object if one exists, or a new one,
 * and overwrites its fields from fixed preference keys with fixed defaults. Values saved in
 * preferences therefore show up on the next call. When the application instance isn't available
 * yet, the object is returned without preference values applied.
 */
package com.calvezo.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvezo.app.model.AppSettings;
import com.calvezo.app.model.ParentalControlSettings;
import com.calvezo.util.Log;

public class Settings {

    private static Settings mInstance;

    private AppSettings mAppSettings;
    private ParentalControlSettings mParentalControlSettings;

    private Settings() {
    }

    public static Settings getInstance() {
        if (mInstance == null) {
            mInstance = new Settings();
        }
        return mInstance;
    }

    public AppSettings getApplication() {
        CalveZoTV instance = CalveZoTV.getInstance();
        AppSettings appSettings = ((mAppSettings != null) ? mAppSettings : new AppSettings());

        if (instance != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
            if (preferences != null) {
                // Defaults are wifi checker on and channel-list-only mode off;
                // ScreenHelper.isLargeScreen reads the latter through this method.
                appSettings.setEnableWifiChecker(preferences.getBoolean("appWifiChecker", true));
                appSettings.setShowOnlyChannelsList(preferences.getBoolean("appOnlyChannelList", false));
            }
        }

        return appSettings;
    }

    public ParentalControlSettings getParentalControl() {
        CalveZoTV instance = CalveZoTV.getInstance();
        ParentalControlSettings parentalControlSettings = 
                ((mParentalControlSettings != null) ? mParentalControlSettings : new ParentalControlSettings());

        if (instance != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
            if (preferences != null) {
                parentalControlSettings.setEnabled(preferences.getBoolean("pcEnabled", false));
                // The password defaults to an empty string when none is stored.
                parentalControlSettings.setPassword(preferences.getString("pcPassword", ""));
                // The filter level is stored as a string with default 1; a stored 3 gives level 3,
                // while a non-numeric value such as abc is logged and falls back to 1.
                String contentFilter = preferences.getString("pcContentFilter", Integer.valueOf(1).toString());
                int contentFilterLevel = 1;
                try {
                    contentFilterLevel = Integer.parseInt(contentFilter);
                }
                catch (Exception e) {
                    Log.d("Cant parse content filter selection: " + e.getMessage());
                }
                parentalControlSettings.setContentFilter(contentFilterLevel);
                parentalControlSettings.setFilterSex(preferences.getBoolean("pcFilterSex", false));
                parentalControlSettings.setFilterDrugs(preferences.getBoolean("pcFilterDrugs", false));
                parentalControlSettings.setFilterNudity(preferences.getBoolean("pcFilterNudity", false));
                parentalControlSettings.setFilterViolence(preferences.getBoolean("pcFilterViolence", false));
                parentalControlSettings.setFilterPrejudice(preferences.getBoolean("pcFilterPrejudice", false));                
                parentalControlSettings.setFilterLanguage(preferences.getBoolean("pcFilterLanguage", false));
            }
        }

        return parentalControlSettings;
    }
}
