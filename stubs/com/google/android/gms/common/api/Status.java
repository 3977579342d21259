package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' {@code Status} (play-services-base is not served): a status
 * code, success when zero or less.
 */
public final class Status implements Result {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        // Always prints resolution=null: unlike Play services' Status, this one holds no
        // resolution intent.
        return "Status{statusCode=" + mStatusCode + ", resolution=null, message=" + mStatusMessage + "}";
    }
}
