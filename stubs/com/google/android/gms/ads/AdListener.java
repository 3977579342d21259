package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' {@code AdListener} (play-services-ads is not served): hears
 * whether an ad loaded; with the stand-in none ever does.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
