/*
 * Holds one persister's tracking units, updates their watch times, and writes the chosen record to
 * the media info content provider. A dirty flag marks unsaved changes. Construction, adding or
 * removing a unit, and fixating times on a non-empty list set it, and only a successful write
 * clears it. The record written comes from the first unit, in insertion order, whose end time has
 * not passed, and it replaces whatever the table held.
 */
package com.calvezo.app.statistics.lastwatched;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.model.Session;
import com.calvezo.mediainfo.dictionary.MediaInfoDictionary;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.calvezo.util.Log;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

class LastWatchedMediaInfoTracker {
    
    private static final String TAG = LastWatchedMediaInfoTracker.class.getName();


    /**  
     * Not synchronized; access is expected to go through the single-threaded
     * {@link java.util.concurrent.ExecutorService} of {@link LastWatchedMediaInfoListener}.
     */
    private final List<LastWatchedMediaInfoTrackingUnit> mLastWatchedMediaInfoTrackingUnits;

    /**
     * Volatile, so a value written on one thread is seen by reads on any other.
     */
    private volatile boolean mDirty;

    public LastWatchedMediaInfoTracker() {
        mLastWatchedMediaInfoTrackingUnits = Lists.newArrayList();
        // A new tracker counts as unsaved, so the first start event after its units are added
        // writes a record.
        setDirty(true);
    }
    
    public boolean add(LastWatchedMediaInfoTrackingUnit trackingUnit) {
        boolean success = mLastWatchedMediaInfoTrackingUnits.add(trackingUnit);
        if (success) {
            setDirty(true);
        }
        return success;
    }

    public boolean remove(LastWatchedMediaInfoTrackingUnit trackingUnit) {
        boolean success = mLastWatchedMediaInfoTrackingUnits.remove(trackingUnit);
        if (success) {
            setDirty(true);
        }
        return success;
    }

    public int size() {
        return mLastWatchedMediaInfoTrackingUnits.size();
    }
    
    public void fixateStartWatchTime() {
        for (LastWatchedMediaInfoTrackingUnit trackingUnit : mLastWatchedMediaInfoTrackingUnits) {
            // Each unit gets the current user time, raised to its own start when earlier, so a
            // programme that has not begun yet counts from its start.
            trackingUnit.setWatchStart(Session.getUserTime());
            // Set only inside the loop, so fixating an empty tracker leaves the flag unchanged.
            setDirty(true);
        }
    }
    
    public void fixateWatchTime() {
        for (LastWatchedMediaInfoTrackingUnit trackingUnit : mLastWatchedMediaInfoTrackingUnits) {
            // Example: with watch start 100 and end 300, now 250 adds 150; at now 400 it adds 200,
            // because the time is capped at the end.
            trackingUnit.fixateWatchTime();
            setDirty(true);
        }
    }

    public LastWatchedMediaInfo determineLastWatchedVideoInfo() {
        Optional<LastWatchedMediaInfoTrackingUnit> trackingUnit = FluentIterable
                .from(mLastWatchedMediaInfoTrackingUnits)
                .firstMatch(new Predicate<LastWatchedMediaInfoTrackingUnit>() {
                    @Override
                    public boolean apply(LastWatchedMediaInfoTrackingUnit trackingUnit) {
                        // A unit is actual while its end is not before the current user time, so
                        // open-ended units always qualify.
                        return trackingUnit.isActual();
                    }
                });
        // Null when every unit has ended, which makes the persist below log an error and return
        // false.
        return trackingUnit.isPresent() ? trackingUnit.get().getLastWatchedMediaInfo() : null;
    }
    
    public boolean persistLastWatchedMediaInfo() {
        boolean success = false;
        // An empty tracker returns false without touching the provider or the dirty flag.
        if (size() == 0) {
            Log.d(TAG, "No data to persist! Forgetting to call addTrackingUnit() method?");
            return success;
        }

        LastWatchedMediaInfo dataSetForPersisting = determineLastWatchedVideoInfo();
        if (dataSetForPersisting == null) {
            Log.e(TAG, "Failed to persist last watched media info, no relevant data found! Data is null!");
            return success;
        }

        // replace the stored record: delete all, then insert the current one
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();

        // The delete has no selection, so it removes every row and the batch leaves only the row
        // inserted next.
        operations.add(ContentProviderOperation
                .newDelete(MediaInfoDictionary.LastWatchedMediaTable.CONTENT_URI)
                .build());

        ContentValues contentValues = new ContentValues();
        contentValues.put("_id",
                dataSetForPersisting.getId());
        contentValues.put("title",
                dataSetForPersisting.getTitle());
        contentValues.put("description",
                dataSetForPersisting.getDescription());
        // A null type leaves the column out of the insert instead of storing a value for it.
        if (dataSetForPersisting.getType() != null) {
            contentValues.put("type",
                    dataSetForPersisting.getType().toString());
        }
        contentValues.put("image_uri",
                dataSetForPersisting.getImageUri());
        contentValues.put("app_resource_uri",
                dataSetForPersisting.getAppResourceUri());
        contentValues.put("duration",
                dataSetForPersisting.getDuration());
        contentValues.put("time_watched",
                dataSetForPersisting.getTimeWatched());

        operations.add(ContentProviderOperation
                .newInsert(MediaInfoDictionary.LastWatchedMediaTable.CONTENT_URI)
                .withValues(contentValues)
                .build());

        success = true;

        ContentResolver contentResolver = CalveZoTV.getInstance().getContentResolver();
        try {
            // Both operations go in one batch to the given provider authority; a remote or
            // operation failure is logged and returns false, leaving the tracker dirty so a later
            // start event writes again.
            contentResolver.applyBatch("com.pideostv.android.aff96825Rj.provider.MediaInfoProvider", operations);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            success = false;
        } catch (OperationApplicationException e) {
            Log.e(TAG, e.toString());
            success = false;
        }

        if (success) {
            Log.d(TAG, "Last watched media info persisted successfully. Data: " + dataSetForPersisting);
            setDirty(false);
        }

        return success;
    }

    public boolean isDirty() {
        return mDirty;
    }

    private void setDirty(boolean dirty) {
        mDirty = dirty;
    }

}
