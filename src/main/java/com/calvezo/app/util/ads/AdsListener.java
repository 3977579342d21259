package com.calvezo.app.util.ads;

/**
 * Told by an ad provider when its ad has ended, so the channel can play.
 */
public interface AdsListener {

    /**
     * The channel waits for this call before it starts to play.
     */
    void onComplete();
}
