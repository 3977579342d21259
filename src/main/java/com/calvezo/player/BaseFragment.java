/*
 * BaseFragment gives each player fragment its own EventBus and wires everything else to it: the
 * key press receiver, the media button, key guard and network broadcast receivers, and any
 * listeners added through addListener. On creation it adds a StartStopHandlerFragment child under
 * its tag. After the activity exists it registers the three broadcast receivers. On destroy it
 * unregisters those receivers first and then every tracked listener, so no receiver or listener
 * stays on the bus after the fragment is gone.
 */
package com.calvezo.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.calvezo.player.core.event.EventListener;
import com.calvezo.player.receiver.KeyGuardReceiver;
import com.calvezo.player.receiver.KeyPressReceiver;
import com.calvezo.player.receiver.MediaButtonReceiver;
import com.calvezo.player.receiver.NetworkReceiver;
import com.calvezo.player.receiver.PlayerBroadcastReceiver;
import com.calvezo.util.FragmentUtils;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

abstract class BaseFragment extends Fragment implements FragmentUtils.FragmentKeyPress{

    /**
     * A new bus per fragment rather than the default bus, so events from one player instance reach
     * only the receivers and listeners of that instance.
     */
    private final EventBus mEventBus = new EventBus();
    /**
     * Records what addListener registered, so onDestroy can unregister all of it even when callers
     * never call removeListener.
     */
    private final Set<Object> mRegisteredEventListener = new HashSet<Object>();
    private final Set<PlayerBroadcastReceiver> mBroadcastReceivers = new HashSet<PlayerBroadcastReceiver>();
    /**
     * Built during field initialization from the same bus, so it exists before any lifecycle
     * callback and before subclasses read it.
     */
    protected final KeyPressReceiver mKeyPressReceiver = new KeyPressReceiver(mEventBus);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the child fragment manager restores the existing handler,
        // so this tag check stops a second handler from being added.
        if (getChildFragmentManager().findFragmentByTag(StartStopHandlerFragment.TAG) == null) {
            getChildFragmentManager()
                .beginTransaction()
                .add(new StartStopHandlerFragment(), StartStopHandlerFragment.TAG)
                .commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration waits until here because each receiver registers against getActivity().
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy while the activity can still be read for unregistering.
        unregisterReceivers();
        for(Object listener : mRegisteredEventListener) {
            mEventBus.unregister(listener);
        }
        mRegisteredEventListener.clear();
        super.onDestroy();
    }

    private void registerReceivers() {
        registerReceiver(new MediaButtonReceiver(getEventBus()));
        registerReceiver(new KeyGuardReceiver(getEventBus()));
        registerReceiver(new NetworkReceiver(getEventBus()));
    }

    private void registerReceiver(PlayerBroadcastReceiver broadcastReceiver) {
        // The receiver is registered with the activity only when Set.add reports a new element.
        if(mBroadcastReceivers.add(broadcastReceiver)) {
            broadcastReceiver.register(getActivity());
        }
    }

    private void unregisterReceivers() {
        FragmentActivity activity = getActivity();
        // The explicit iterator lets it.remove() empty the set during the loop without a
        // ConcurrentModificationException.
        for (Iterator<PlayerBroadcastReceiver> it = mBroadcastReceivers.iterator(); it.hasNext();) {
            PlayerBroadcastReceiver broadcastReceiver = it.next();
            broadcastReceiver.unregister(activity);
            it.remove();
        }
    }

    protected final EventBus getEventBus() {
        return mEventBus;
    }

    public <T extends EventListener> void addListener(T listener) {
        if(listener != null) {
            mEventBus.register(listener);
            mRegisteredEventListener.add(listener);
        }
    }

    public <T extends EventListener> void removeListener(T listener) {
        if(listener != null) {
            // Drops the listener from the tracked set first, so onDestroy does not unregister it a
            // second time.
            mRegisteredEventListener.remove(listener);
            mEventBus.unregister(listener);
        }
    }

    @Override
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        return mKeyPressReceiver.onKeyPress(keyCode, event);
    }

    public final KeyPressReceiver getKeyPressReceiver() {
        return mKeyPressReceiver;
    }
}
