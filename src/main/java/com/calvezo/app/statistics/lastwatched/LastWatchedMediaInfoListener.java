/*
 * Singleton that, once started, receives media events from the default EventBus and drives a
 * last-watched persister on one background thread. An open subtype picks the persister for that
 * media kind. The general open handler then recreates the executor and hands the event to that
 * persister. Start and stop events are queued on the same executor, and after a stop the home
 * screen widgets are asked to refresh. Every persister call runs on that single thread.
 */
package com.calvezo.app.statistics.lastwatched;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.statistics.events.MediaEvent;
import com.calvezo.util.Log;
import com.calvezo.widget.WidgetProvider;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LastWatchedMediaInfoListener {

    private static final String TAG = LastWatchedMediaInfoListener.class.getName();

    // this variable should be volatile in order to ensure the correctness of double-checked locking
    // upon which we construct singleton instance of this class
    private static volatile LastWatchedMediaInfoListener mInstance = null;

    private final EventBus mEventBus = EventBus.getDefault();
    /**
     * Replaced on every open event; it stays null until the first one, so start and stop events
     * before that are ignored.
     */
    private ExecutorService mExecutorService;
    /**
     * Set by the subtype open handlers on the posting thread; queued tasks read this field when
     * they run, not when they are queued.
     */
    private ALastWatchedMediaInfoPersister mLastWatchedMediaInfoPersister;

    public static LastWatchedMediaInfoListener getInstance() {
        LastWatchedMediaInfoListener tmp = mInstance;
        if (tmp == null) {
            synchronized (LastWatchedMediaInfoListener.class) {
                tmp = mInstance;
                if (tmp == null) {
                    mInstance = tmp = new LastWatchedMediaInfoListener();
                }
            }
        }
        return tmp;
    }

    private LastWatchedMediaInfoListener() {
        // prevent instantiation from outside of the class
    }

    /**
     * EventBus rejects a second registration of the same subscriber, so the check lets start be
     * called repeatedly.
     */
    public void start() {
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
    }

    public void stop() {
        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }
        // The executor is stopped after unregistering, so no further event can recreate it until
        // start is called again.
        shutdownExecutorSafe();
    }

    private void initExecutorSafe() {
        // shutdownNow drops tasks still queued on the old executor and interrupts the running one,
        // so work left from the previous media is cut off when a new one opens.
        shutdownExecutorSafe();
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    private void shutdownExecutorSafe() {
        if (mExecutorService != null) {
            if (!mExecutorService.isShutdown() || !mExecutorService.isTerminated()) {
                mExecutorService.shutdownNow();
            }
        }
    }

    /**
     * Ready requires both a live executor and a persister, and the executor only exists after a
     * first open event.
     */
    private boolean isReady() {
        return mExecutorService != null &&
                !mExecutorService.isShutdown() &&
                !mExecutorService.isTerminated() &&
                mLastWatchedMediaInfoPersister != null;
    }

    public void onEvent(final MediaEvent.MediaOpen event) {
        Log.d(TAG, "Last watched media on MEDIA POST OPEN event!!!");
        initExecutorSafe();
        // Through EventBus event inheritance, a subtype open also reaches this handler, which
        // needs a persister already set by a subtype handler; without one the exception is thrown
        // on the posting thread.
        if (isReady()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    mLastWatchedMediaInfoPersister.onOpen(event);
                }
            });
        } else {
            throw new IllegalStateException("Executor service or data persister is not initialized!");
        }
    }

    public void onEvent(MediaEvent.MediaOpen.ChannelOpen event) {
        Log.d(TAG, "Last watched media on CHANNEL OPEN event!!!");
        setLastWatchedMediaInfoPersister(new LastWatchedChannelInfoPersister());
    }

    public void onEvent(MediaEvent.MediaOpen.RecordingOpen event) {
        Log.d(TAG, "Last watched media on RECORDING OPEN event!!!");
        setLastWatchedMediaInfoPersister(new LastWatchedRecordingInfoPersister());
    }

    public void onEvent(MediaEvent.MediaOpen.VodOpen event) {
        Log.d(TAG, "Last watched media on VOD OPEN event!!!");
        setLastWatchedMediaInfoPersister(new LastWatchedVodInfoPersister());
    }

    public void onEvent(final MediaEvent.MediaStart event) {
        Log.d(TAG, "Last watched media on MEDIA START event!!!");
        // Start events that arrive before any open or after stop are dropped with a log instead of
        // failing.
        if (!isReady()) {
            Log.i(TAG, "Executor service is not ready or data persister is not initialized! Ignoring the event...");
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mLastWatchedMediaInfoPersister.onStart();
            }
        });
    }

    public void onEvent(final MediaEvent.MediaStop event) {
        Log.d(TAG, "Last watched media on MEDIA STOP event!!!");
        if (!isReady()) {
            Log.i(TAG, "Executor service is not ready or data persister is not initialized! Ignoring the event...");
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mLastWatchedMediaInfoPersister.onStop();
                // Sent once the record is persisted, so the widget reads the new one.
                updateLastWatchedMediaInfoOnAppWidget();
            }
        });
    }

    private void updateLastWatchedMediaInfoOnAppWidget() {
        final Context context = CalveZoTV.getInstance();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        int[] ids;
        try {
            // If the widget ids cannot be looked up, only the refresh is skipped; the record
            // persisted before this call is unaffected.
            ids = appWidgetManager.getAppWidgetIds(componentName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app widget IDs. Skipping widget update...");
            return;
        }

        Intent widgetUpdateIntent = new Intent(context, WidgetProvider.class);
        widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The provider receives a list naming the last-watched update, together with the ids of
        // all its placed widgets.
        widgetUpdateIntent.putStringArrayListExtra("com.calvezo.widget.UPDATE_PARAMS",
                Lists.newArrayList("com.calvezo.widget.PARAM_UPDATE_LAST_WATCHED"));
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // Sent as an ordered broadcast, with no permission required of receivers.
        context.sendOrderedBroadcast(widgetUpdateIntent, null);
    }

    // -- Setters and getters ---------------------------------------------------------------------
    public ALastWatchedMediaInfoPersister getLastWatchedMediaInfoPersister() {
        return mLastWatchedMediaInfoPersister;
    }

    public void setLastWatchedMediaInfoPersister(ALastWatchedMediaInfoPersister lastWatchedMediaInfoPersister) {
        mLastWatchedMediaInfoPersister = lastWatchedMediaInfoPersister;
    }
}
