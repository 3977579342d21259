/*
 * Tracks the device's coarse position by scheduling hourly LocationPoller broadcasts and reporting
 * changed coordinates to the API. startLocationPoller stores the context in static state,
 * schedules the poller on the network provider or else GPS, and at once saves any last known
 * location. Each broadcast delivered back to onReceive carries a fresh or last-known fix; with
 * neither, the poller is moved to the other provider once, and mCurrentProvider becomes "ERROR" so
 * a further failure stops the switching. All state is static and shared by every receiver
 * instance.
 */
package com.calvezo.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.calvezo.app.api.API;
import com.calvezo.util.Log;

import java.util.List;

public class LocationReceiver extends BroadcastReceiver {
    /**
     * Set through setListener; called only after a changed location has been sent to the API.
     */
    public static interface LocationListener {
        public void onLocationUpdate();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle extra = intent.getExtras();
        if (extra == null) {
            return;
        }

        // A fresh fix is preferred; the last known location extra is the fallback.
        Location location = ((Location) extra.get("com.commonsware.cwac.locpoll.EXTRA_LOCATION"));
        if (location == null) {
            location = ((Location) extra.get("com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN"));
        }
        if (location == null) {
            logMessage("Error: cant get location info...");
            // An empty value means no poller was scheduled; "ERROR" means the single provider
            // switch has already been used.
            if (mCurrentProvider == null || mCurrentProvider.length() == 0
                    || mCurrentProvider.equals("ERROR")) {
                // if location poller not started do nothing
                return;
            }

            // Example: network gives no fix while GPS is enabled, so the poller moves to GPS with
            // the marker set to "ERROR"; another failure then returns at the check above.
            if (mCurrentProvider.equals("network") && isProviderEnabled("gps")) {
                mCurrentProvider = "ERROR";
                setLocationPoller("gps");
            } else if (mCurrentProvider.equals("gps") && isProviderEnabled("network")) {
                mCurrentProvider = "ERROR";
                setLocationPoller("network");
            } else {
                // spoil current provider
                mCurrentProvider = "ERROR";
            }
            return;
        } else {
            logMessage("Location info received, try to save it...");
            saveLocation(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * mContext is set only by startLocationPoller, so every lookup below finds nothing until it
     * has run.
     */
    private static Context mContext = null;
    private static LocationManager mLocationManager = null;
    private static PendingIntent mPendingIntent = null;
    /**
     * Empty before any poller starts, a provider name while polling, "ERROR" after a failed fix.
     */
    private static String mCurrentProvider = "";
    /**
     * Start at 0,0, so the first fix saved is any position that does not round to 0.00, 0.00.
     */
    private static double mLatitude = 0, mLongitude = 0;
    private static LocationListener mListener = null;

    static public Context getContext() {
        return mContext;
    }

    /**
     * Start location poller every hour and save last known location.
     *
     * @param context application context, for query location manager.
     */
    static public void startLocationPoller(Context context) {
        mContext = context;

        if (startDefaultLocationPoller()) {
            logMessage("Location poller started...");
        } else {
            logMessage("No location poller enabled!");
        }

        logMessage("Try to get last location...");
        Location location = getLastLocation();
        if (location != null) {
            logMessage("Save last location");
            // Goes through the same change check as broadcast fixes, so it is skipped when it
            // matches the stored position.
            saveLocation(location.getLatitude(), location.getLongitude());

        }
    }

    /**
     * Save current location information with right callbacks.
     * If coordinates not changed changes will not take.
     *
     * @param latitude of current location.
     * @param longitude of current location.
     */
    static private void saveLocation(double latitude, double longitude) {
        // Positions are compared at two decimals; 48.123 and 48.118 both round to 48.12 and no
        // save happens, while 48.126 rounds to 48.13 and is saved. The stored fields keep the
        // unrounded values.
        double currentLatitude = roundPoint(mLatitude);
        double currentLongitude = roundPoint(mLongitude);
        double newLatitude = roundPoint(latitude);
        double newLongitude = roundPoint(longitude);
        if (currentLatitude != newLatitude || currentLongitude != newLongitude) {
            logMessage("Save new location: " + latitude + ", " + longitude);
            mLatitude = latitude;
            mLongitude = longitude;

            // save new location
            API.getInstance().setLocation(latitude, longitude);

            // send callback to subscribers
            if (mListener != null) {
                mListener.onLocationUpdate();
            }
        }
    }

    static private double roundPoint(double point) {
        // Math.round on the scaled value rounds half up to a 0.01 step, for example 4812.6 becomes
        // 4813, giving 48.13.
        return Math.round(point * 100.0) / 100.0;
    }

    /**
     * Start default locator. First try to start network provider, if it fail start via GPS, if
     * no GPS provider avaliable on device, do nothing.
     *
     * @return true if one location poller started.
     */
    static private boolean startDefaultLocationPoller() {
        boolean ret = true;
        // Reset first, and left empty when neither provider is enabled, so onReceive ignores
        // failed fixes.
        mCurrentProvider = "";
        if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mCurrentProvider = LocationManager.NETWORK_PROVIDER;
            setLocationPoller(LocationManager.NETWORK_PROVIDER);
        } else if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mCurrentProvider = LocationManager.GPS_PROVIDER;
            setLocationPoller(LocationManager.GPS_PROVIDER);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Cached lazily; while no context is set it stays null and the lookup is retried on the next
     * call.
     */
    static private LocationManager getLocationManager() {
        if (mLocationManager == null) {
            Context ctx = getContext();
            if (ctx != null) {
                mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            }
        }

        return mLocationManager;
    }

    static private boolean isProviderEnabled(String provider) {
        boolean ret = false;
        if (isValidProvider(provider)) {
            LocationManager locationManager = getLocationManager();
            if (locationManager != null) {
                try {
                    // An exception from the location manager is treated as a disabled provider.
                    ret = locationManager.isProviderEnabled(provider);
                } catch (Exception e) {

                }
            }
        }

        return ret;
    }

    static private boolean isValidProvider(String provider) {
        // Only the network and GPS names pass, so an empty value or "ERROR" is rejected.
        return provider != null
                && (provider.equals(LocationManager.NETWORK_PROVIDER)
                    || provider.equals(LocationManager.GPS_PROVIDER));
    }

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour between polls.
     */
    static private final int UPDATE_PERIOD = 1000 * 60 * 60;
    static private void setLocationPoller(String provider) {
        if (!isValidProvider(provider)) {
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }

        // setup alarm manager
        if (mPendingIntent != null) {
            // The previous alarm is cancelled so only one polling schedule is active after a
            // provider switch.
            alarmMgr.cancel(mPendingIntent);
        }

        logMessage("Query location by provider: " + provider);
        Intent i = new Intent(ctx, LocationPoller.class);
        // The nested intent targets this receiver, so poll results arrive in onReceive; the
        // provider extra selects which provider is polled.
        i.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", new Intent(ctx, LocationReceiver.class));
        i.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", provider);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any existing pending broadcast of this
        // shape.
        mPendingIntent = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // First poll fires now, then once an hour, waking the device if it is asleep.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), UPDATE_PERIOD, mPendingIntent);
    }

    static private Location getLastLocation() {
        LocationManager locationManager = getLocationManager();
        if (locationManager == null) {
            return null;
        }

        Location location = null;
        // Only enabled providers are asked, in list order, and the first non-null last known
        // location is returned.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            if (provider != null && provider.length() > 0) {
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (Exception e) {
                    logMessage("Cant get last location: " + e.getMessage());
                }
                if (location != null) {
                    break;
                }
            }
        }

        return location;
    }

    public static void logMessage(String message) {
        Log.d(message);
    }

    public static void setListener(LocationListener listener) {
        mListener = listener;
    }
}
