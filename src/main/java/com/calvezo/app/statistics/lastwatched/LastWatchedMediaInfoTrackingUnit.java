package com.calvezo.app.statistics.lastwatched;

import com.calvezo.app.api.model.Session;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.google.common.base.Preconditions;

/**
 * All internal operations with time must be performed in {@link com.calvezo.app.api.model.Session#getUserTime()}
 * 'compatible' format, so that the users devices local time is irrelevant.
 */
class LastWatchedMediaInfoTrackingUnit {

    /**
     * Never null; the setter rejects null.
     */
    private LastWatchedMediaInfo mLastWatchedMediaInfo;

    // time interval for which mLastWatchedMediaInfo is actual
    private long mTimeStart;
    private long mTimeEnd;
    
    // point from which the user is watching; never earlier than {@link #mTimeStart}
    private long mWatchStart;

    /**
     * The end is Long.MAX_VALUE, so the unit stays current, and watching starts at the start time.
     */
    public LastWatchedMediaInfoTrackingUnit(LastWatchedMediaInfo lastWatchedMediaInfo, long timeStart) {
        this(lastWatchedMediaInfo, timeStart, Long.MAX_VALUE, timeStart);
    }

    public LastWatchedMediaInfoTrackingUnit(
            LastWatchedMediaInfo lastWatchedMediaInfo, long timeStart, long timeEnd, long watchStart) {
        setLastWatchedMediaInfo(lastWatchedMediaInfo);
        mTimeStart = timeStart;
        mTimeEnd = timeEnd;
        // Must run after mTimeStart is assigned, because the setter clamps against it.
        setWatchStart(watchStart);
    }

    /**
     * Current while the end time has not passed; a unit whose end equals the current time still
     * counts.
     */
    public boolean isActual() {
        return getTimeEnd() >= Session.getUserTime();
    }

    /**
     * Adds the time watched since {@link #getWatchStart()} (capped at {@link #getTimeEnd()}) to the
     * media info's total watched time. It should be called upon end user actions such as stop.
     *
     * The result is cumulative, so this method should be called no more than once during
     * a start-stop cycle.
     */
    public void fixateWatchTime() {
        long totalWatched = getLastWatchedMediaInfo().getTimeWatched();
        // Example: watch start 100, end 500, now 700 adds 400. If the watch start is later than
        // the capped time, nothing is added.
        long timePoint = Math.min(Session.getUserTime(), getTimeEnd());
        if (getWatchStart() <= timePoint) {
            totalWatched += timePoint - getWatchStart();
        }
        getLastWatchedMediaInfo().setTimeWatched(totalWatched);
    }

    // -- Setters and getters ---------------------------------------------------------------------
    public LastWatchedMediaInfo getLastWatchedMediaInfo() {
        return mLastWatchedMediaInfo;
    }

    public void setLastWatchedMediaInfo(LastWatchedMediaInfo lastWatchedMediaInfo) {
        Preconditions.checkNotNull(lastWatchedMediaInfo, "Argument may not be null!");
        mLastWatchedMediaInfo = lastWatchedMediaInfo;
    }

    public long getTimeStart() {
        return mTimeStart;
    }

    public long getTimeEnd() {
        return mTimeEnd;
    }

    public long getWatchStart() {
        return mWatchStart;
    }

    public void setWatchStart(long watchStart) {
        // Example: a start of 1000 and a watch start of 900 store 1000.
        mWatchStart = watchStart < getTimeStart() ? getTimeStart() : watchStart;
    }
}
