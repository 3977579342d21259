package com.calvezo.app.util.ads;

/**
 * A video ad provider that plays in front of a live channel (AdsHelper picks one by the server's
 * configs).
 */
public interface Ads {

    /**
     * The listener is told when the ad ends, so set it before play() or the end can be missed.
     */
    void setListener(AdsListener listener);

    /**
     * True when the provider is set up and may be asked to play; false lets the channel play at once.
     */
    boolean isEnabled();

    /**
     * Starts the ad in the player's place; false when there is nothing to play.
     */
    boolean play();

    void stop();

    /**
     * Shows (View.VISIBLE) or hides (View.GONE) the provider's own views.
     */
    void setVisibleAdsControl(int visibility);

    /**
     * The size in pixels the ad may take.
     */
    void resize(int width, int height);
}
