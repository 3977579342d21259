/*
 * On-demand player: play and pause hand off to NativePlayer's internal methods only when the
 * current state allows it; otherwise only a warning is logged.
 */
package com.calvezo.player.core;

import android.content.Context;
import android.view.SurfaceHolder;

import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public class DemandNativePlayer extends NativePlayer {

    public DemandNativePlayer(EventBus eventBus, PlaybackTimelineUpdater timelineUpdater, Context context, SurfaceHolder holder) {
        super(eventBus, timelineUpdater, context, holder);
    }

    @Override
    public void play() {
        if (canPlay()) {
            playInternal();
        } else {
            Log.w(TAG, "Cannot play, invalid state: " + getPlaybackState());
        }
    }

    @Override
    public boolean canPlay() {
        // Playback can start from a prepared or a paused state.
        return getPlaybackState().isPaused() || getPlaybackState().isPrepared();
    }

    @Override
    public void pause() {
        if (canPause()) {
            pauseInternal();
        } else {
            Log.w(TAG, "Cannot pause, invalid state: " + getPlaybackState());
        }
    }

    @Override
    public boolean canPause() {
        final PlaybackState state = getPlaybackState();
        // Pausing is allowed while playing, buffering or seeking.
        return state.isPlaying() || state.isBuffering() || state.isSeeking();
    }
}
