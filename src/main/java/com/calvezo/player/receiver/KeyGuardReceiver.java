/*
 * Turns the system broadcast sent when the user unlocks the device into a KeyGuardGone event on
 * the bus. getFilter limits registration to that one action, and the action check in onReceive
 * drops anything else that is delivered.
 */
package com.calvezo.player.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calvezo.player.receiver.event.ReceiverEvent;

import de.greenrobot.event.EventBus;

/**
 * Broadcast receiver that detects keyguard disappearing action (when user unlocks the device).
 */
public final class KeyGuardReceiver extends PlayerBroadcastReceiver {

    public KeyGuardReceiver(EventBus bus) {
        super(bus);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent is ignored without posting anything.
        if (context == null || intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            fireEvent(new ReceiverEvent.KeyGuardGone());
        }
    }

    @Override
    protected IntentFilter getFilter() {
        return new IntentFilter(Intent.ACTION_USER_PRESENT);
    }
    
}
