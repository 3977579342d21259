package com.google.android.gms.ads.mediation;

/**
 * Stand-in for Google Mobile Ads' {@code NetworkExtras} (play-services-ads is not served): extra
 * parameters for one ad network.
 */
public interface NetworkExtras {
}
