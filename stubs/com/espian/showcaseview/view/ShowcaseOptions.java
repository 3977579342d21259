package com.espian.showcaseview.view;

/**
 * Stand-in for the options of the {@code com.espian.showcaseview} fork the code calls (not
 * served). Shot type 1 is one-shot, 0 no limit; a showcase is one-shot unless set otherwise.
 */
public class ShowcaseOptions {
    private int mShowcaseId;
    private int mShotType = 1;
    private float mScale = 1f;
    private boolean mHideOnClickOutside;
    private boolean mNoButton;
    private int mFadeInDuration;
    private int mFadeOutDuration;

    public int getShowcaseId() {
        return mShowcaseId;
    }

    public int getShotType() {
        return mShotType;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Builds showcase options.
     */
    public static class Builder {
        private final ShowcaseOptions mOptions = new ShowcaseOptions();

        public Builder setShowcaseId(int showcaseId) {
            mOptions.mShowcaseId = showcaseId;
            return this;
        }

        public Builder setShotType(int shotType) {
            mOptions.mShotType = shotType;
            return this;
        }

        public Builder setScale(float scale) {
            mOptions.mScale = scale;
            return this;
        }

        public Builder setHideOnClickOutside(boolean hideOnClickOutside) {
            mOptions.mHideOnClickOutside = hideOnClickOutside;
            return this;
        }

        public Builder setNoButton(boolean noButton) {
            mOptions.mNoButton = noButton;
            return this;
        }

        public Builder setFadeInDuration(int fadeInDuration) {
            mOptions.mFadeInDuration = fadeInDuration;
            return this;
        }

        public Builder setFadeOutDuration(int fadeOutDuration) {
            mOptions.mFadeOutDuration = fadeOutDuration;
            return this;
        }

        public ShowcaseOptions create() {
            return mOptions;
        }
    }
}
