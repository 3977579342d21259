package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for Google Mobile Ads' {@code PublisherAdView} (play-services-ads is not served; there
 * is no ad server here): it serves no ad; the view takes no room.
 */
public final class PublisherAdView extends ViewGroup {
    private String mAdUnitId;
    private AdSize[] mAdSizes;

    public PublisherAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        if (mAdUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on PublisherAdView.");
        }
        mAdUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        if (adSizes == null || adSizes.length < 1) {
            throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
        }
        mAdSizes = adSizes;
    }

    public void loadAd(PublisherAdRequest request) {
        if (mAdUnitId == null || mAdSizes == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // no ad, nothing to lay out
    }
}
