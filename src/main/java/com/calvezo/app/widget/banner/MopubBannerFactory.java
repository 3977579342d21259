package com.calvezo.app.widget.banner;

import android.content.Context;

import com.calvezo.app.api.model.Banner;

import java.util.Collection;
import java.util.Collections;

/**
 * Stand-in for the MoPub banner factory: the MoPub ad service and its SDK can't be had here, so
 * it makes no banner (no banners, never enabled; a view made anyway stays empty).
 */
public class MopubBannerFactory extends BannerFactory {

    public MopubBannerFactory(Context context) {
        super(context);
    }

    @Override
    public Collection<Banner> getBanners() {
        // Always empty, so isEnabled() is false and no banner is requested from it.
        return Collections.emptyList();
    }

    @Override
    public BannerView createBannerView(Banner banner) {
        // A view made anyway does nothing on load or destroy.
        return new BannerView(mContext) {
            @Override
            public void loadAd() {
            }

            @Override
            public void destroy() {
            }
        };
    }
}
