/*
 * Base for persisters that feed tracking units into their own tracker when media opens, then
 * fixate watch times and write the current record through that tracker on start and stop events.
 */
package com.calvezo.app.statistics.lastwatched;

import com.calvezo.app.statistics.events.MediaEvent;

public abstract class ALastWatchedMediaInfoPersister {

    protected LastWatchedMediaInfoTracker mLastWatchedMediaInfoTracker = new LastWatchedMediaInfoTracker();

    public abstract void onOpen(MediaEvent.MediaOpen mediaOpenEvent);

    public void onStop() {
        mLastWatchedMediaInfoTracker.fixateWatchTime();
        mLastWatchedMediaInfoTracker.persistLastWatchedMediaInfo();
    }

    public void onStart() {
        // Read before fixating, because fixating itself marks a non-empty tracker dirty, so only
        // changes made earlier lead to a write here.
        boolean persist = mLastWatchedMediaInfoTracker.isDirty();
        mLastWatchedMediaInfoTracker.fixateStartWatchTime();
        if (persist) {
            mLastWatchedMediaInfoTracker.persistLastWatchedMediaInfo();
        }
    }
    
    public boolean addTrackingUnit(LastWatchedMediaInfoTrackingUnit trackingUnit) {
        return mLastWatchedMediaInfoTracker.add(trackingUnit);
    }
    
}
