/*
 * Tracks whether the device is held upright or sideways so a player can leave or enter fullscreen.
 * Every public call goes through getOrientationListener, which rereads the system auto-rotate
 * setting and, when it differs from the previous call, disables the current listener and builds a
 * new one. With auto-rotate on, a sensor-driven listener calls the callback only when the
 * fullscreen state flips. With it off, a listener whose enable and disable do nothing keeps the
 * state read from the configuration when it was built. All listeners read the threshold from the
 * outer instance.
 */
package com.calvezo.player.util;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.calvezo.util.AndroidUtils;

public class FullscreenOrientationHandler {
    private final Context mContext;
    private final OnFullscreenOrientationChangedListener mListener;

    private ScreenOrientationEventListener mOrientationListener;
    /**
     * Auto-rotate setting seen on the previous getOrientationListener call, used to detect a
     * toggle between calls.
     */
    private boolean mOrientationListenerEnabled;

    /**
     * Half-width in degrees of each window around 0, 90 and 270. With 30, angles 330..360 and
     * 0..30 mean upright, and 60..120 or 240..300 mean sideways. Angles between the windows leave
     * the state unchanged.
     */
    private int mThreshold = 30;

    public FullscreenOrientationHandler(Context context, OnFullscreenOrientationChangedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void enable() {
        getOrientationListener().enable();
    }

    public void disable() {
        getOrientationListener().disable();
    }

    public boolean isFullscreenOrientation() {
        return getOrientationListener().isFullscreenOrientation();
    }

    /**
     * Zero or negative values are ignored and the previous threshold stays.
     */
    public void setThreshold(int threshold) {
        if (threshold > 0) {
            mThreshold = threshold;
        }
    }

    private ScreenOrientationEventListener getOrientationListener() {
        // On the first call the listener is null, so one is created whatever the previous flag
        // was.
        final boolean prevOrientationListenerEnabled = mOrientationListenerEnabled;
        mOrientationListenerEnabled = AndroidUtils.isDisplayAutoRotateEnabled(mContext.getContentResolver());
        if (mOrientationListener == null) {
            mOrientationListener = createOrientationListener(mOrientationListenerEnabled);
        } else if (mOrientationListenerEnabled != prevOrientationListenerEnabled) {
            // The old listener is disabled before it is dropped so it stops receiving sensor
            // events.
            mOrientationListener.disable();
            mOrientationListener = createOrientationListener(mOrientationListenerEnabled);
        }
        return mOrientationListener;
    }

    private ScreenOrientationEventListener createOrientationListener(boolean autoRotate) {
        return autoRotate ? new ScreenOrientationEventListener(mContext) : new DisabledOrientationEventListener(mContext);
    }

    public interface OnFullscreenOrientationChangedListener {
        void onFullscreenOrientationChanged(boolean fullscreen);
    }

    private class ScreenOrientationEventListener extends OrientationEventListener {
        private boolean mFullscreen;

        public ScreenOrientationEventListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
            Configuration configuration = context.getResources().getConfiguration();
            // The starting state comes from the current configuration, so landscape or undefined
            // counts as fullscreen.
            mFullscreen = configuration.orientation != Configuration.ORIENTATION_PORTRAIT;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Angles outside every window keep the previous value, which gives hysteresis between
            // the upright and sideways windows.
            final boolean prevFullscreen = mFullscreen;
            // The platform reports ORIENTATION_UNKNOWN (-1) when the device lies flat. With
            // threshold 30, near(-1, 0) checks 330..360 and 0..30, and both fail, so an unknown
            // reading changes nothing.
            if (near(orientation, 0)) {
                mFullscreen = false;
            }
            if (near(orientation, 90) || near(orientation, 270)) {
                mFullscreen = true;
            }
            // The callback fires only on a real change, not on every sensor reading.
            if (mFullscreen != prevFullscreen) {
                mListener.onFullscreenOrientationChanged(mFullscreen);
            }
        }

        private boolean near(int angle, int target) {
            return between(target - mThreshold, angle, target + mThreshold);
        }

        // A negative start wraps around to the end of the 0..360 circle
        private boolean between(int start, int value, int finish) {
            // For example, near(350, 0) with threshold 30 gives start -30, which becomes
            // between(330, 350, 360) and is true.
            return start < 0 ? between(360 + start, value, 360) || between(0, value, finish) : start <= value && value <= finish;
        }

        public boolean isFullscreenOrientation() {
            return mFullscreen;
        }
    }

    /**
     * Used when auto-rotate is off. No sensor events are delivered, so isFullscreenOrientation
     * keeps returning the value taken from the configuration at construction.
     */
    private class DisabledOrientationEventListener extends ScreenOrientationEventListener {
        public DisabledOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void enable() {

        }

        @Override
        public void disable() {

        }
    }
}
