package com.calvezo.app.api.model;

/**
 * The device's last known position, sent as the Geo-Position header; invalid until a fix is set.
 */
public class Location {
    private final double mLatitude;
    private final double mLongitude;
    private final boolean mValid;

    /**
     * These zero coordinates are only fillers; check isValid before use, since 0,0 is also a real
     * position.
     */
    public Location() {
        mLatitude = 0;
        mLongitude = 0;
        mValid = false;
    }

    public Location(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mValid = true;
    }

    public boolean isValid() {
        return mValid;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
