/*
 * Holds two flags in memory: whether the Wi-Fi checker is on and whether only the channel list is
 * shown. The class itself neither reads nor writes any preferences; it has plain getters and
 * setters.
 */
package com.calvezo.app.model;

/**
 * The application's own preferences, as Settings reads them from the default preferences.
 */
public class AppSettings {

    private boolean mEnableWifiChecker;
    private boolean mShowOnlyChannelsList;

    public boolean isEnableWifiChecker() {
        return mEnableWifiChecker;
    }

    public void setEnableWifiChecker(boolean enableWifiChecker) {
        mEnableWifiChecker = enableWifiChecker;
    }

    public boolean isShowOnlyChannelsList() {
        return mShowOnlyChannelsList;
    }

    public void setShowOnlyChannelsList(boolean showOnlyChannelsList) {
        mShowOnlyChannelsList = showOnlyChannelsList;
    }
}
