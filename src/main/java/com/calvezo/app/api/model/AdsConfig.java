package com.calvezo.app.api.model;

import android.text.TextUtils;

/**
 * Set-up of one video ad provider (IMA, Smartclip, Brightroll): its ad tag, empty when off.
 */
public class AdsConfig {
    private final String mTag;

    public AdsConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Null and empty tags both mean the provider is off, since TextUtils.isEmpty treats them
     * alike.
     */
    public boolean isValidConfiguration() {
        return !TextUtils.isEmpty(mTag);
    }
}
