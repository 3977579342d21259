package com.calvezo.app.util.ads;

import com.calvezo.app.api.API;

/**
 * Stand-in for the Brightroll full-screen video ads (whose SDK would start its own ad activity and answer with Ad.REQUEST_CODE_ACTIVITY_COMPLETED): the service can't be had here, so this provider serves no ad and
 * completes at once. It is enabled while the server's config for it is set.
 */
public class AdsBrightrollImpl extends NoAdProvider {

    @Override
    protected boolean isConfigured() {
        return API.getInstance().getBrightroll().isValidConfiguration();
    }
}
