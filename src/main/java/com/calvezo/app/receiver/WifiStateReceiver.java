/*
 * Watches connectivity broadcasts, posting a NetworkStateChanged event on the EventBus for every
 * one, and tells registered WifiListeners when the device moves on or off a WiFi, WiMAX or
 * Ethernet connection. mStatus holds the last known state, set in the constructor and changed only
 * through wifiStateChanged. The static isCheckerEnabled flag is shared by all instances; while it
 * is false, getWifiConnectionStatus and getStatus report true and no listener is told.
 * getNetworkType separately names the first connected network type using the application instance.
 */
package com.calvezo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.Settings;
import com.calvezo.app.api.API;
import com.calvezo.app.event.NetworkEvent;
import com.calvezo.util.Log;
import com.calvezo.util.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class WifiStateReceiver extends BroadcastReceiver {
    public interface WifiListener {
        public void onWifiStateChanged(boolean type);
    }

    private Context mContext;
    private boolean mStatus;
    private ArrayList<WifiListener> mListeners = new ArrayList<WifiListener>();

    private static boolean isCheckerEnabled = true;

    public WifiStateReceiver(Context context) {
        mContext = context;
        // The constructor can only clear the shared flag; it becomes true again only through
        // setCheckerEnabled.
        if (API.isAndroidDebug && API.isAndroidDevice) {
            isCheckerEnabled = false;
        }
        try {
            if (!Settings.getInstance().getApplication().isEnableWifiChecker()) {
                isCheckerEnabled = false;
            }
        } catch (Exception e) {
            Log.d("WifiStateReceiver: " + e.getMessage());
        }
        // Recorded up front so the first broadcast notifies listeners only when the state actually
        // differs.
        mStatus = getWifiConnectionStatus();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            EventBus.getDefault().post(new NetworkEvent.NetworkStateChanged(NetworkUtils.isNetworkAvailable(context)));
            boolean flag = getWifiConnectionStatus();
            // Listeners are told only on a transition, not on every broadcast.
            if (mStatus != flag) {
                wifiStateChanged(getWifiConnectionStatus());
            }
        }
    }

    public boolean getStatus() {
        // With the checker off, callers always see a connected state.
        return isCheckerEnabled ? mStatus : true;
    }

    public static void setCheckerEnabled(boolean enabled) {
        WifiStateReceiver.isCheckerEnabled = enabled;
    }

    public boolean getWifiConnectionStatus() {
        // Off a real device the check always reports connected.
        if (!API.isAndroidDevice) {
            return true;
        }
        if (!isCheckerEnabled) {
            return true;
        }
        if (mContext == null) {
            return false;
        }

        boolean ret = false;
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return ret;
        }

        NetworkInfo[] infoArray = cm.getAllNetworkInfo();
        if (infoArray == null || infoArray.length <= 0) {
            return ret;
        }

        // Any connected WiFi, WiMAX or Ethernet entry counts; mobile and other types leave the
        // result false.
        for (NetworkInfo network : infoArray) {
            if (network.getTypeName().equalsIgnoreCase("WIFI") && network.isConnected()) {
                return true;
            }
            if (network.getTypeName().equalsIgnoreCase("WIMAX") && network.isConnected()) {
                return true;
            }
            if (network.getTypeName().equalsIgnoreCase("ETHERNET") && network.isConnected()) {
                return true;
            }
        }

        return ret;
    }

    private void wifiStateChanged(boolean wifiStatus) {
        if (!isCheckerEnabled) {
            return;
        }
        mStatus = wifiStatus;
        if (mListeners.size() > 0) {
            for (WifiListener listener : mListeners) {
                if (listener != null) {
                    listener.onWifiStateChanged(wifiStatus);
                }
            }
        }
    }

    public void setWifiListener(WifiListener listener) {
        // A listener already in the list is not added twice.
        if (!mListeners.contains(listener)) {
            try {
                mListeners.add(listener);
            } catch (Exception e) {
                Log.d(e.getMessage());
            }
        }
    }

    public void removeWifiListener(WifiListener listener) {
        try {
            mListeners.remove(listener);
        } catch (Exception e) {
            Log.d(e.getMessage());
        }
    }

    public static String getNetworkType() {
        // Returned when nothing matches, including when no manager or no network info is
        // available; the first connected entry among the four types decides the result, and
        // Bluetooth counts here though not in getWifiConnectionStatus.
        String strNetworkType = "mobile";
        ConnectivityManager cm = (ConnectivityManager)CalveZoTV.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return strNetworkType;
        }

        NetworkInfo[] infoArray = cm.getAllNetworkInfo();
        if (infoArray == null || infoArray.length <= 0) {
            return strNetworkType;
        }

        for (NetworkInfo network : infoArray) {
            if (network.getTypeName().equalsIgnoreCase("WIFI") && network.isConnected()) {
                return "wifi";
            }
            if (network.getTypeName().equalsIgnoreCase("WIMAX") && network.isConnected()) {
                return "wimax";
            }
            if (network.getTypeName().equalsIgnoreCase("ETHERNET") && network.isConnected()) {
                return "ethernet";
            }
            if (network.getTypeName().equalsIgnoreCase("BLUETOOTH") && network.isConnected()) {
                return "bluetooth";
            }
        }

        return strNetworkType;
    }
}
