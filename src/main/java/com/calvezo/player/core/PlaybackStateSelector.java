/*
 * Keeps the current playback state, starting at IDLE, and posts a StateChanged event on the bus
 * whenever the state actually changes.
 */
package com.calvezo.player.core;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

class PlaybackStateSelector {
    private final static String TAG = Log.makeLogTag(PlaybackStateSelector.class);

    private final EventBus mEventBus;
    /**
     * Volatile so that threads other than the writer see the latest state.
     */
    private volatile PlaybackState mState;

    PlaybackStateSelector(EventBus eventBus) {
        mEventBus = eventBus;
        mState = PlaybackState.IDLE;
    }

    /**
     * Three guards apply in order. With a null bus, no change is ever made. PREPARED is accepted
     * only from PREPARING, so PLAYING to PREPARED is refused and logged. Setting the current state
     * again is ignored, which avoids duplicate events.
     */
    void setState(PlaybackState newState) {
        if (mEventBus == null) {
            Log.w(TAG, "Warning, you cannot change default state object.");
        } else if (newState == PlaybackState.PREPARED && mState != PlaybackState.PREPARING) {
            Log.e(TAG, "Cannot change state to PREPARED from invalid state.");
        } else if (mState != newState) {
            Log.w(TAG, "Playback state changed from: " + mState + " to " + newState);
            mState = newState;
            fireStateChangeEvent();
        }
    }

    PlaybackState getState() {
        return mState;
    }

    private void fireStateChangeEvent() {
        if (mEventBus != null) {
            mEventBus.post(new PlayerEvent.StateChanged(mState));
        }
    }

    @Override
    public String toString() {
        return "Playback state: " + mState;
    }
}
