package com.calvezo.app.util.ads;

import com.calvezo.util.Log;

/**
 * Common part of the ad provider stand-ins (the ad services are not to be had here): a provider
 * is enabled while the server's config for it is set, serves no ad, and its play() completes at
 * once, so the channel plays right after.
 */
abstract class NoAdProvider implements Ads {
    private AdsListener mListener;

    /**
     * Whether the server's config for this provider is set.
     */
    protected abstract boolean isConfigured();

    @Override
    public void setListener(AdsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isEnabled() {
        return isConfigured();
    }

    @Override
    public boolean play() {
        Log.d(getClass().getSimpleName() + ": no ad served (stand-in), complete");
        if (mListener != null) {
            mListener.onComplete();
        }
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public void setVisibleAdsControl(int visibility) {
    }

    @Override
    public void resize(int width, int height) {
    }
}
