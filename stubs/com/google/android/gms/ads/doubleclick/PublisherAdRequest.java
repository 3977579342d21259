package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' {@code PublisherAdRequest} (play-services-ads is not served): an
 * ad request with its network extras, and the library's load error codes.
 */
public final class PublisherAdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<NetworkExtras> mNetworkExtras;

    private PublisherAdRequest(List<NetworkExtras> networkExtras) {
        mNetworkExtras = networkExtras;
    }

    public List<NetworkExtras> getNetworkExtras() {
        return Collections.unmodifiableList(mNetworkExtras);
    }

    /**
     * Builds a request.
     */
    public static final class Builder {
        private final ArrayList<NetworkExtras> mNetworkExtras = new ArrayList<NetworkExtras>();

        public Builder addNetworkExtras(NetworkExtras networkExtras) {
            mNetworkExtras.add(networkExtras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new ArrayList<NetworkExtras>(mNetworkExtras));
        }
    }
}
