package com.calvezo.app.api.model;

/**
 * A part of a live channel the user marked to record: start and stop are stream positions in
 * seconds, checked against the channel's minimum recording time.
 */
public class RecordingRequest {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NOT_STOPPED = 1;
    public static final int ERROR_TOO_SHORT = 2;
    public static final int ERROR_PAST = 3;

    private final String mRecordSlot;
    private final long mMinRecordTime;
    /**
     * -1 means not set yet; getError reports ERROR_NOT_STOPPED until both times are zero or more.
     */
    private long mStartTime = -1;
    private long mStopTime = -1;
    private String mTitle;
    private String mDescription;

    public RecordingRequest(String recordSlot, long minRecordTime) {
        mRecordSlot = recordSlot;
        mMinRecordTime = minRecordTime;
    }

    public String getRecordSlot() {
        return mRecordSlot;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getStopTime() {
        return mStopTime;
    }

    public void setStopTime(long stopTime) {
        mStopTime = stopTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public boolean isValid() {
        return getError() == ERROR_NONE;
    }

    /**
     * 1 when not stopped yet, 3 when the stop lies before the start (the user went back in the
     * stream), 2 when shorter than the minimum recording time.
     */
    public int getError() {
        if (mStartTime < 0 || mStopTime < 0) {
            return ERROR_NOT_STOPPED;
        }
        // Checked before the length test, since a negative span would otherwise be reported as too
        // short.
        if (mStopTime < mStartTime) {
            return ERROR_PAST;
        }
        // E.g. start 100, stop 130, minimum 60: the span of 30 is too short; a span equal to the
        // minimum passes.
        if (mStopTime - mStartTime < mMinRecordTime) {
            return ERROR_TOO_SHORT;
        }
        return ERROR_NONE;
    }
}
