package com.calvezo.app.api.model;

import android.text.TextUtils;

/**
 * MoPub set-up: its banners and the ad unit of its full-screen ad, empty when off.
 */
public class MopubConfig extends BannersConfig {
    private final String mFullscreenId;

    public MopubConfig(String fullscreenId) {
        mFullscreenId = fullscreenId;
    }

    /**
     * Null and empty ids both mean no full-screen ad; the banners are not affected.
     */
    public boolean isFullscreenExists() {
        return !TextUtils.isEmpty(mFullscreenId);
    }
}
