package com.calvezo.app.widget.banner;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvezo.app.api.model.Banner;

import java.util.Collection;

/**
 * Makes the banner views of one ad network from the banners the API configures for it; a factory
 * with no banners is not enabled.
 */
public abstract class BannerFactory {

    protected final Context mContext;

    public BannerFactory(Context context) {
        mContext = context;
    }

    public abstract Collection<Banner> getBanners();

    public abstract BannerView createBannerView(Banner banner);

    public boolean isEnabled() {
        Collection<Banner> banners = getBanners();
        // A null list and an empty list both mean no banners, so the factory is off.
        return banners != null && !banners.isEmpty();
    }

    /** The banner's size (in dp) in pixels, centred in its holder. */
    protected ViewGroup.LayoutParams getLayoutParams(Banner banner) {
        return new FrameLayout.LayoutParams(toPixels(banner.getWidth()), toPixels(banner.getHeight()), Gravity.CENTER);
    }

    private int toPixels(int dp) {
        // A size of zero or less lets the ad view wrap its own content.
        if (dp <= 0) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Dp are rounded to pixels: 50 dp at density 1.5 gives 75 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mContext.getResources().getDisplayMetrics()));
    }
}
