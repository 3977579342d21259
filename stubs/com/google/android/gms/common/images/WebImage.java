package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * Stand-in for Google Play services' {@code WebImage} (play-services-base is not served): an
 * image address for cast metadata.
 */
public final class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        // Play services also prints the image's width and height here.
        return "Image " + mUrl;
    }
}
