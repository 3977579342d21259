package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

/**
 * Stand-in for Google Mobile Ads' {@code AdMobExtras} (play-services-ads is not served): extra
 * targeting parameters of an ad request, which no ad server reads here.
 */
public final class AdMobExtras implements NetworkExtras {

    public AdMobExtras(Bundle extras) {
    }
}
