package com.calvezo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.calvezo.player.receiver.event.ReceiverEvent;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

/**
 * Broadcast receiver that also fires some events.
 */
public abstract class PlayerBroadcastReceiver extends BroadcastReceiver {

    private final EventBus mEventBus;
    private boolean mRegistered;

    /**
     * Every fireEvent call goes to this bus, so it must not be null.
     */
    public PlayerBroadcastReceiver(EventBus bus) {
        mEventBus = bus;
    }

    /**
     * Fires event with given EventBus instance.
     *
     * @param event an instance of ReceiverEvent
     */
    protected final void fireEvent(ReceiverEvent event) {
        mEventBus.post(event);
    }

    /**
     * @return events bus instance
     */
    protected final EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * Registers broadcast receiver into given context.
     *
     * @param context context to register broadcast receiver into.
     */
    public void register(Context context) {
        Preconditions.checkNotNull(context);
        // Registering twice throws IllegalStateException, so calls must alternate with unregister.
        Preconditions.checkState(!mRegistered, "Receiver already registered.");
        // The flag is set only after registerReceiver returns, so a failing call leaves the
        // receiver unregistered.
        context.registerReceiver(this, getFilter());
        mRegistered = true;
    }

    /**
     * Unregisters broadcast receiver from given context.
     *
     * @param context context to unregister broadcast receiver from.
     */
    public void unregister(Context context) {
        Preconditions.checkNotNull(context);
        // Unregistering before register throws IllegalStateException, before the context is
        // touched.
        Preconditions.checkState(mRegistered, "Receiver not registered yet.");
        context.unregisterReceiver(this);
        // Cleared after unregisterReceiver so the same instance can be registered again.
        mRegistered = false;
    }

    /**
     * This is a {@link android.content.IntentFilter} for broadcast receiver.
     * All {@link android.content.Intent}s will be filter by this filter.
     *
     * @return instance of an {@link android.content.IntentFilter}.
     */
    protected abstract IntentFilter getFilter();

}
