/*
 * Live player with no real pause: pausing releases the player, and playing runs open again on the
 * same data source. Reopening goes through AbstractPlayer.open, which registers on the bus again
 * after release unregistered it.
 */
package com.calvezo.player.core;

import android.content.Context;
import android.view.SurfaceHolder;

import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public class LiveNativePlayer extends NativePlayer {

    public LiveNativePlayer(EventBus eventBus, PlaybackTimelineUpdater timelineUpdater, Context context, SurfaceHolder holder) {
        super(eventBus, timelineUpdater, context, holder);
    }

    @Override
    public void play() {
        if (canPlay()) {
            open(getDataSource());
        } else {
            Log.w(TAG, "Cannot play, invalid state: " + getPlaybackState());
        }
    }

    @Override
    public boolean canPlay() {
        // Play is allowed only from an inactive state; from any other state it only logs a
        // warning.
        return getPlaybackState().isInactive();
    }

    @Override
    public void pause() {
        if (canPause()) {
            release();
        } else {
            Log.w(TAG, "Cannot pause, invalid state: " + getPlaybackState());
        }
    }

    @Override
    public boolean canPause() {
        // Every state that is not inactive can be paused, that is, released.
        return !getPlaybackState().isInactive();
    }
}
