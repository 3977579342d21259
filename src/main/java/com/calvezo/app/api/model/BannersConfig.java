package com.calvezo.app.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The banners of one ad network, by ad unit id.
 */
public class BannersConfig {
    private final Map<String, Banner> mBanners = new LinkedHashMap<String, Banner>();

    public void addBanner(Banner banner) {
        // A repeated id replaces the earlier banner but keeps its first insertion position.
        mBanners.put(banner.getId(), banner);
    }

    public Map<String, Banner> getBanners() {
        return mBanners;
    }
}
