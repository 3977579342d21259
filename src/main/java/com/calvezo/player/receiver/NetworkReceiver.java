package com.calvezo.player.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.calvezo.player.receiver.event.ReceiverEvent;

import de.greenrobot.event.EventBus;

/**
 * Broadcast receiver that receives changing of network state.
 * This can helps to detect a case when you already lost network connection.
 */
public final class NetworkReceiver extends PlayerBroadcastReceiver {

    public NetworkReceiver(EventBus bus) {
        super(bus);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // The extra defaults to false when absent, so a broadcast without it reports connected.
        boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // Fired on every connectivity broadcast, including repeats of the same state.
        fireEvent(new ReceiverEvent.NetworkStateChanged(connected));
    }

    @Override
    protected IntentFilter getFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
    
}
