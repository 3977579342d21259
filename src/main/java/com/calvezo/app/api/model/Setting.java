package com.calvezo.app.api.model;

/**
 * The service's settings for this session, and the stream quality the user chose.
 */
public class Setting {
    /**
     * These four values are stored as given; nothing in this class checks or limits them.
     */
    private boolean mFacebookLoginEnabled;
    private boolean mExpandGroups;
    private int mChannelPlay;
    private boolean mCurrentQualityHigh;

    /**
     * The no-argument form leaves both flags false, no channel to play (0) and low quality.
     */
    public Setting() {
    }

    public Setting(boolean facebookLoginEnabled, boolean expandGroups, int channelPlay, boolean qualityHigh) {
        mFacebookLoginEnabled = facebookLoginEnabled;
        mExpandGroups = expandGroups;
        mChannelPlay = channelPlay;
        mCurrentQualityHigh = qualityHigh;
    }

    public boolean isFacebookLoginEnabled() {
        return mFacebookLoginEnabled;
    }

    public boolean isExpandGroups() {
        return mExpandGroups;
    }

    /**
     * Id of the channel to play once the list is loaded; 0 for none.
     */
    public int getChannelPlay() {
        return mChannelPlay;
    }

    public boolean isCurrentQualityHigh() {
        return mCurrentQualityHigh;
    }

    public boolean isCurrentQualityLow() {
        // There are only two qualities, so low is always the opposite of high.
        return !mCurrentQualityHigh;
    }

    public void setCurrentQuality(boolean high) {
        mCurrentQualityHigh = high;
    }
}
