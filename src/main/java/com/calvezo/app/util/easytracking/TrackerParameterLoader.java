package com.calvezo.app.util.easytracking;

import android.content.Context;

import com.calvezo.app.api.API;

/**
 * The tracker's parameters for {@link EasyTracker}: tracking is on only while the server turns
 * it on.
 */
public class TrackerParameterLoader {

    public TrackerParameterLoader(Context context) {
    }

    public boolean isEnabled() {
        // Read on every call rather than cached, so it follows the API's current answer.
        return API.getInstance().isGoogleTrackerEnabled();
    }
}
