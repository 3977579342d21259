package com.calvezo.app.widget.banner;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * A Google Ad Manager ad view as a banner: holds the view and the request it loads.
 */
public class DfpBannerViewAdapter extends BannerView {

    private final PublisherAdView mAdView;
    /**
     * Built by the caller and reused on every loadAd().
     */
    private final PublisherAdRequest mAdRequest;

    public DfpBannerViewAdapter(Context context, PublisherAdView adView, PublisherAdRequest adRequest) {
        super(context);
        mAdView = adView;
        mAdRequest = adRequest;
        // The ad view becomes this frame's child; the adapter is what the holder adds.
        addView(adView);
    }

    @Override
    public void loadAd() {
        mAdView.loadAd(mAdRequest);
    }

    @Override
    public void destroy() {
        mAdView.destroy();
    }
}
