/*
 * Tracks the screen state in one field. The constructor seeds it from PowerManager, and onReceive
 * updates it on the screen-on and screen-off broadcasts. These broadcasts arrive only once the
 * receiver is registered with the filter from getFilter; isOn returns the last state seen.
 */
package com.calvezo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Keeps track of whether the screen is on, from the SCREEN_ON and SCREEN_OFF broadcasts.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private boolean mIsOn;

    public ScreenStateReceiver(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager, the screen is taken to be on.
        mIsOn = powerManager == null || powerManager.isInteractive();
    }

    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    public boolean isOn() {
        return mIsOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            mIsOn = true;
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mIsOn = false;
        }
    }
}
