package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

/**
 * Stand-in for Google Mobile Ads' {@code AdMobExtras} (play-services-ads is not served): extra
 * targeting parameters of an ad request.
 */
public final class AdMobExtras implements NetworkExtras {
    private final Bundle mExtras;

    public AdMobExtras(Bundle extras) {
        mExtras = extras == null ? null : new Bundle(extras);
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
