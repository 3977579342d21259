package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for CWAC LocationPoller's {@code LocationPoller} (the library is not served): the
 * receiver its alarm calls. It asks the LocationManager for a fix from the provider named in
 * EXTRA_PROVIDER and broadcasts the intent given in EXTRA_INTENT with the fix in EXTRA_LOCATION.
 * When the provider is disabled, or no fix comes within EXTRA_TIMEOUT ms (two minutes unless
 * given), the intent carries EXTRA_ERROR and the provider's last known fix in EXTRA_LASTKNOWN.
 * The library waits in a service; the stand-in waits on the main looper.
 */
public class LocationPoller extends BroadcastReceiver {
    public static final String EXTRA_INTENT = "com.commonsware.cwac.locpoll.EXTRA_INTENT";
    public static final String EXTRA_PROVIDER = "com.commonsware.cwac.locpoll.EXTRA_PROVIDER";
    public static final String EXTRA_TIMEOUT = "com.commonsware.cwac.locpoll.EXTRA_TIMEOUT";
    public static final String EXTRA_LOCATION = "com.commonsware.cwac.locpoll.EXTRA_LOCATION";
    public static final String EXTRA_LASTKNOWN = "com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN";
    public static final String EXTRA_ERROR = "com.commonsware.cwac.locpoll.EXTRA_ERROR";

    private static final long DEFAULT_TIMEOUT = 120000;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent toBroadcast = intent.getParcelableExtra(EXTRA_INTENT);
        final String provider = intent.getStringExtra(EXTRA_PROVIDER);
        if (toBroadcast == null || provider == null) {
            throw new IllegalArgumentException("EXTRA_INTENT and EXTRA_PROVIDER must be given");
        }
        final Context appContext = context.getApplicationContext();
        final LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        final Poll poll = new Poll(appContext, locationManager, provider, toBroadcast);
        if (locationManager.isProviderEnabled(provider)) {
            poll.start(intent.getLongExtra(EXTRA_TIMEOUT, DEFAULT_TIMEOUT));
        } else {
            poll.fail("Location Provider disabled!");
        }
    }

    /**
     * One request for a fix, answered once by a fix or by the timeout.
     */
    private static final class Poll implements LocationListener, Runnable {
        /**
         * Unlike the library's service, which holds a wake lock while polling, this waits on the
         * main looper with none, so the timeout does not count time the device sleeps.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Context mContext;
        private final LocationManager mLocationManager;
        private final String mProvider;
        private final Intent mToBroadcast;

        Poll(Context context, LocationManager locationManager, String provider, Intent toBroadcast) {
            mContext = context;
            mLocationManager = locationManager;
            mProvider = provider;
            mToBroadcast = toBroadcast;
        }

        void start(long timeout) {
            mLocationManager.requestLocationUpdates(mProvider, 0, 0, this, Looper.getMainLooper());
            mHandler.postDelayed(this, timeout);
        }

        void fail(String error) {
            mToBroadcast.putExtra(EXTRA_ERROR, error);
            mToBroadcast.putExtra(EXTRA_LASTKNOWN, mLocationManager.getLastKnownLocation(mProvider));
            mContext.sendBroadcast(mToBroadcast);
        }

        @Override
        public void run() {
            mLocationManager.removeUpdates(this);
            fail("Timeout!");
        }

        @Override
        public void onLocationChanged(Location location) {
            mHandler.removeCallbacks(this);
            mLocationManager.removeUpdates(this);
            mToBroadcast.putExtra(EXTRA_LOCATION, location);
            mContext.sendBroadcast(mToBroadcast);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
