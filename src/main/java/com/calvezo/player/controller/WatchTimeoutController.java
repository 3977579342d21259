/*
 * Counts down a per-stream watch timeout once a second on this handler, posting each remaining
 * value to the event bus and stopping playback when it runs out. Opening a source restarts the
 * countdown from its stream's timeout, and a negative timeout disables it. Completion, errors and
 * destroy cancel any pending ticks.
 */
package com.calvezo.player.controller;

import android.os.Handler;
import android.os.Message;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public final class WatchTimeoutController extends Handler implements Controller,
		PlayerEventListener.Complete, PlayerEventListener.Error, PlayerEventListener.Open {
	private static final String TAG = Log.makeLogTag(WatchTimeoutController.class);

	private final VideoPlayerFragment mPlayerFragment;
	private final EventBus mEventBus;

	/**
	 * Remaining seconds, lowered by one after each tick is posted; it goes to -1 once 0 has been
	 * reported.
	 */
	private long mWatchTimeout; // in seconds

	public WatchTimeoutController(VideoPlayerFragment playerFragment, EventBus eventBus) {
		mPlayerFragment = playerFragment;
		mEventBus = eventBus;
		mEventBus.register(this);
	}

	@Override
	public void destroy() {
		mEventBus.unregister(this);
		resetWatchTimeout();
	}

	private void updateTimeout(DataSource dataSource) {
		// Clears any countdown left from a previous source, so ticks from two sources never run
		// together.
		removeCallbacksAndMessages(null);

		if (dataSource == null || dataSource.getStream() == null) {
			Log.w(TAG, "Data source or stream is null, cannot start watch-timeout!");
			return;
		}

		long timeout = dataSource.getStream().getWatchTimeout();
		if (timeout < 0) {
			Log.i(TAG, "Watch timeout for current stream is disabled.");
			return;
		}

		mWatchTimeout = timeout;
		Log.v(TAG, "Watch timeout enabled with timeout: " + mWatchTimeout);
		sendTimeoutTick();
	}

	/**
	 * Trace for a timeout of 2: ticks at 1, 2 and 3 seconds post 2, 1 and 0, and the tick at 4
	 * seconds finds -1 and expires, so expiry comes timeout + 2 seconds after the start.
	 */
	@Override
	public void handleMessage(final Message msg) {
		if (mWatchTimeout < 0) {
			Log.e(TAG, "Watch timeout expired!");
			// Also drops runnables posted to this handler, such as a queued restart from an open
			// event.
			removeCallbacksAndMessages(null);
			try {
				if (mPlayerFragment.isReady()) {
					mPlayerFragment.stopPlayback();
				}
			} catch (IllegalPlayerStateException e) {
				e.printStackTrace(); // print and ignore
			}
			// TimeoutExpired is posted even when the fragment was not ready or stopping failed.
			mEventBus.post(new WatchTimeoutControllerEvent.TimeoutExpired());
		} else {
			mEventBus.post(new WatchTimeoutControllerEvent.TimeoutChanged(mWatchTimeout));
			--mWatchTimeout;
			sendTimeoutTick();
		}
	}

	private void sendTimeoutTick() {
		sendEmptyMessageDelayed(0, 1000); // every second
	}

	@Override
	public void onEventMainThread(PlayerEvent.Open event) {
		final DataSource dataSource = event.getDataSource();
		// Runs the restart through this handler's queue, after any ticks already waiting in it.
		post(new Runnable() {
			@Override
			public void run() {
				updateTimeout(dataSource);
			}
		});
	}

	/**
	 * Only pending ticks are dropped; mWatchTimeout keeps its value until the next open sets it
	 * again.
	 */
	private void resetWatchTimeout() {
		removeCallbacksAndMessages(null);
		Log.v(TAG, "Watch timeout disabled.");
	}

	@Override
	public void onEventMainThread(PlayerEvent.Complete event) {
		resetWatchTimeout();
	}

	@Override
	public void onEventMainThread(PlayerEvent.Error event) {
		resetWatchTimeout();
	}
}
