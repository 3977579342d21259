package com.calvezo.app.util.ads;

import com.calvezo.app.api.API;

/**
 * Stand-in for the MoPub full-screen (interstitial) ads: the service can't be had here, so this provider serves no ad and
 * completes at once. It is enabled while the server's config for it is set.
 */
public class AdsMopubImpl extends NoAdProvider {

    @Override
    protected boolean isConfigured() {
        return API.getInstance().getMopub().isFullscreenExists();
    }
}
