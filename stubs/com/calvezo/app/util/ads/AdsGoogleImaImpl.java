package com.calvezo.app.util.ads;

import com.calvezo.app.activity.helper.AdsHelper;
import com.calvezo.app.api.API;
import com.calvezo.util.Log;

/**
 * Stand-in for the Google IMA video ads: the IMA SDK and its ad server can't be had here, so this
 * provider serves no ad and completes at once. It is enabled while the server's IMA ad tag is
 * set; it logs the tag with the channel's values filled in, as the SDK would request it.
 */
public class AdsGoogleImaImpl extends NoAdProvider {
    private final AdsHelper mAdsHelper;

    public AdsGoogleImaImpl(AdsHelper adsHelper) {
        mAdsHelper = adsHelper;
    }

    @Override
    protected boolean isConfigured() {
        return API.getInstance().getGoogleIma().isValidConfiguration();
    }

    @Override
    public boolean play() {
        Log.d("IMA ad tag: " + mAdsHelper.getCustomVariableValue(API.getInstance().getGoogleIma().getTag()));
        return super.play();
    }
}
