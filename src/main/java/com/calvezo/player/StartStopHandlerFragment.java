/*
 * Pauses and resumes the parent player when the fragment starts or stops, when the key guard goes
 * away, and when the video surface is created or destroyed. mStarted records whether the player is
 * active, so activate and deactivate each run once per cycle. When playback stops, the state it
 * had is saved as pending. The next resume reads and clears that state and decides whether to
 * play, reopen the source or stay paused. If the player or surface is not ready yet, the pending
 * state is kept until a SurfaceCreated event retries the resume.
 */
package com.calvezo.player;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.receiver.event.ReceiverEvent;
import com.calvezo.player.receiver.event.ReceiverEventListener;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Child fragment of the video player which pauses and resumes playback on start / stop,
 * key guard and surface events.
 */
public final class StartStopHandlerFragment extends Fragment
                                            implements ReceiverEventListener.KeyGuardGone,
                                            PlayerEventListener.SurfaceCreated, PlayerEventListener.SurfaceDestroyed {

    /**
     * Package-private so BaseFragment can find the existing child by this tag before adding a new
     * one.
     */
    static final String TAG = Log.makeLogTag(StartStopHandlerFragment.class);

    private VideoPlayerFragment mPlayerFragment;
    private EventBus mEventBus;
    private PlaybackState mPendingPlaybackState;
    private boolean mStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent must be a VideoPlayerFragment; any other parent makes this cast throw a
        // ClassCastException.
        mPlayerFragment = (VideoPlayerFragment) getParentFragment();
        mEventBus = mPlayerFragment.getEventBus();
        // Registered for the whole fragment lifetime, not only while started, so KeyGuardGone and
        // surface events still arrive while the fragment is stopped.
        mEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        mEventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the lock screen is shown, activation is left to the KeyGuardGone event.
        if (!mStarted && !AndroidUtils.isLockScreenPresented(mPlayerFragment.getActivity())) {
            activatePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Before Honeycomb a process can be killed after onPause without onStop, so playback is
        // deactivated here; the mStarted check makes the later onStop call do nothing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            onStopInternal();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        onStopInternal();
    }

    private void onStopInternal() {
        if (mStarted) {
            deactivatePlayer();
        }
    }

    private void activatePlayer() {
        mStarted = true;
        if (mEventBus != null) {
            mEventBus.post(new ReceiverEvent.OnStart());
        }
        resumePlayer();
    }

    private void deactivatePlayer() {
        mStarted = false;
        if (mEventBus != null) {
            mEventBus.post(new ReceiverEvent.OnStop());
        }
        // false means pause and keep the player; only a destroyed surface forces a release.
        stopPlayer(false);
    }

    private void resumePlayer() {
        // If any condition fails, the pending state stays set and a later SurfaceCreated event
        // retries the resume.
        if (isPending() && mPlayerFragment.isReady() && mPlayerFragment.isSurfaceCreated()) {
            PlaybackState pendingState = takePendingState();
            try {
                // If the user had paused before leaving, the pending state is PAUSED and playback
                // stays paused instead of restarting.
                if (pendingState == PlaybackState.PAUSED || pendingState == PlaybackState.COMPLETED) {
                    Log.v(TAG, "Player in paused state before, skip.");
                } else if (pendingState == PlaybackState.PREPARING || pendingState == PlaybackState.PLAYING || pendingState == PlaybackState.BUFFERING || pendingState == PlaybackState.SEEKING) {
                    // A prepared player can simply play again; one that was released, for example
                    // when the surface was destroyed, must reopen the last data source.
                    if (mPlayerFragment.getPlaybackState().isPrepared()) {
                        mPlayerFragment.play();
                    } else {
                        mPlayerFragment.open();
                    }
                }
            }
            catch (IllegalPlayerStateException e) {
                Log.wtf(e);
            }
        }
    }

    private void stopPlayer(boolean shouldRelease) {
        PlaybackState playbackState = mPlayerFragment.getPlaybackState();
        // There is nothing to restore from an idle or failed player, so no pending state is
        // recorded in those cases.
        if (!mPlayerFragment.isReady() || playbackState.isIdle() || playbackState.isError()) return;
        // Recorded before pausing, so the pending state is the state before the pause, for example
        // PLAYING.
        applyPending(playbackState);
        try {
            if (shouldRelease) {
                mPlayerFragment.stopPlayback();
            } else if (playbackState.isInactive()) {
                Log.v(TAG, "Player already paused or inactive.");
            } else if (mPlayerFragment.canPause()) {
                mPlayerFragment.pause();
            } else {
                Log.w(TAG, "Player cannot be paused, stop and release it.");
                mPlayerFragment.stopPlayback();
            }
        }
        catch (IllegalPlayerStateException e) {
            Log.wtf(e);
        }
    }

    @Override
    public void onEventMainThread(ReceiverEvent.KeyGuardGone event) {
        // The isResumed check stops a key guard dismissal from starting playback while the parent
        // fragment is in the background.
        if (!mStarted && mPlayerFragment.isResumed()) {
            activatePlayer();
        }
    }

    @Override
    public void onEvent(PlayerEvent.SurfaceCreated event) {
        resumePlayer();
    }

    @Override
    public void onEvent(PlayerEvent.SurfaceDestroyed event) {
        stopPlayer(true);
    }

    private void applyPending(final PlaybackState playbackState) {
        // prevent override pending state
        if (mPendingPlaybackState != null) {
            // Example: onStop pauses a playing player and saves PLAYING. When the surface is
            // destroyed afterwards, the state is PAUSED, and this early return keeps PLAYING, so
            // the next resume plays again.
            Log.v(TAG, "Apply pending state skipped.");
            return;
        }

        Log.v(TAG, "Apply pending state: " + playbackState);
        mPendingPlaybackState = playbackState;
    }

    private PlaybackState takePendingState() {
        final PlaybackState state = mPendingPlaybackState;
        mPendingPlaybackState = null;
        return state;
    }

    private boolean isPending() {
        return mPendingPlaybackState != null;
    }
}
