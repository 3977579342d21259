/*
 * Carries only an id and a friendly name, so it has no getters such as getDeviceId, getModelName
 * or getIpAddress, which the Play services CastDevice offers.
 */
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' {@code CastDevice} (play-services-cast is not served): names
 * a cast device; the cast route carries it in its extras.
 */
public final class CastDevice implements Parcelable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel source) {
            return new CastDevice(source.readString(), source.readString());
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };

    private final String mDeviceId;
    private final String mFriendlyName;

    CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /**
     * The device in a route's extras, or null if there is none.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        extras.setClassLoader(CastDevice.class.getClassLoader());
        return extras.getParcelable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putParcelable(EXTRA_CAST_DEVICE, this);
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CastDevice && mDeviceId.equals(((CastDevice) o).mDeviceId);
    }

    @Override
    public int hashCode() {
        return mDeviceId.hashCode();
    }

    @Override
    public String toString() {
        return String.format("\"%s\" (%s)", mFriendlyName, mDeviceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mFriendlyName);
    }
}
