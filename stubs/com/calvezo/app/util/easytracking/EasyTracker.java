package com.calvezo.app.util.easytracking;

import android.app.Activity;
import android.content.Context;

import com.calvezo.util.Log;

/**
 * Stand-in for the analytics SDK's EasyTracker (the analytics service can't be had here): it
 * sends nothing off the device, only logs each hit. It is enabled by {@link #setContext} when the
 * parameters turn tracking on, and does nothing while tracking is off.
 */
public class EasyTracker {
    private static EasyTracker sTracker;

    private boolean mEnabled;

    public static synchronized EasyTracker getTracker() {
        if (sTracker == null) {
            sTracker = new EasyTracker();
        }
        return sTracker;
    }

    public void setContext(Context context, TrackerParameterLoader parameters) {
        mEnabled = parameters.isEnabled();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        track("custom var " + index + " " + name + "=" + value);
    }

    public void trackActivityStart(Activity activity) {
        track("start " + activity.getClass().getSimpleName());
    }

    public void trackActivityStop(Activity activity) {
        track("stop " + activity.getClass().getSimpleName());
    }

    public void trackActivityRetainNonConfigurationInstance() {
        track("retain");
    }

    public void trackEvent(String category, String action, String label, int value) {
        track("event " + category + "/" + action + "/" + label + "/" + value);
    }

    private void track(String hit) {
        if (mEnabled) {
            Log.d("EasyTracker (not sent): " + hit);
        }
    }
}
