package com.calvezo.app.util.ads;

import com.calvezo.app.api.API;

/**
 * Stand-in for the Smartclip video ads: the service can't be had here, so this provider serves no ad and
 * completes at once. It is enabled while the server's config for it is set.
 */
public class AdsSmartclipImpl extends NoAdProvider {

    @Override
    protected boolean isConfigured() {
        return API.getInstance().getSmartclip().isValidConfiguration();
    }
}
