/*
 * Builds Google DFP banner views from the banner configuration held by the API singleton.
 * createBannerView sizes a PublisherAdView to the banner and builds an ad request carrying
 * targeting extras. It hands both to a DfpBannerViewAdapter together with the context kept by the
 * base factory.
 */
package com.calvezo.app.widget.banner;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvezo.app.ScreenHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Banner;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.Collection;

public class DfpBannerFactory extends BannerFactory {

    public DfpBannerFactory(Context context) {
        super(context);
    }

    @Override
    public Collection<Banner> getBanners() {
        // Returns the values of the banner map in the API's DFP banner data.
        return API.getInstance().getDfpBanners()
                .getBanners()
                .values();
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }

    @Override
    public BannerView createBannerView(Banner banner) {
        PublisherAdView dfpAdView = new PublisherAdView(mContext);
        dfpAdView.setLayoutParams(getLayoutParams(banner));
        dfpAdView.setAdUnitId(banner.getId());
        // The view gets a single ad size equal to the banner's own width and height.
        dfpAdView.setAdSizes(new AdSize(banner.getWidth(), banner.getHeight()));

        PublisherAdRequest.Builder customAdRequest = new PublisherAdRequest.Builder()
                .addNetworkExtras(createCustomTargeting(banner));

        return new DfpBannerViewAdapter(mContext, dfpAdView, customAdRequest.build());

    }

    /**
     * The targeting includes the position from the banner type and a fixed OS value. The affiliate
     * id is added only when it is non-empty, and the device type is tablet or handheld depending
     * on whether the screen is large.
     */
    private NetworkExtras createCustomTargeting(Banner banner) {
        Bundle customTargeting = new Bundle();
        customTargeting.putString("pos", banner.getType().toString());
        customTargeting.putString("deviceos", "android");

        String affiliate = API.getInstance().getSession().getAffiliateId();
        if (!TextUtils.isEmpty(affiliate)) {
            customTargeting.putString("affid", affiliate);
        }

        if (ScreenHelper.isLargeScreen()) {
            customTargeting.putString("devicetype", "tablet");
        } else {
            customTargeting.putString("devicetype", "handheld");
        }
        return new AdMobExtras(customTargeting);
    }
}
