package com.espian.showcaseview.view;

/**
 * Stand-in for the options of the {@code com.espian.showcaseview} fork the code calls (not
 * served). Shot type 1 is one-shot, 0 no limit; a showcase is one-shot unless set otherwise. The
 * stand-in view has no button and hides on any click, so the other options are taken and unused.
 */
public class ShowcaseOptions {
    private int mShowcaseId;
    private int mShotType = 1;
    private float mScale = 1f;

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
            return this;
        }

        public Builder setNoButton(boolean noButton) {
            return this;
        }

        public Builder setFadeInDuration(int fadeInDuration) {
            return this;
        }

        public Builder setFadeOutDuration(int fadeOutDuration) {
            return this;
        }

        public ShowcaseOptions create() {
            return mOptions;
        }
    }
}
