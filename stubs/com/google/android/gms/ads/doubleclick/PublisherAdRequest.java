package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.NetworkExtras;

/**
 * Stand-in for Google Mobile Ads' {@code PublisherAdRequest} (play-services-ads is not served): an
 * ad request; with no ad server, its network extras go nowhere.
 */
public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    /**
     * Builds a request.
     */
    public static final class Builder {

        public Builder addNetworkExtras(NetworkExtras networkExtras) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
