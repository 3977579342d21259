/*
 * Shows a buffering overlay inside the player view while playback reports buffering, and hides it
 * otherwise. The constructor subscribes to the event bus, inflates the overlay hidden and adds it
 * to the player view at child index 1. Each state-change event is handed to the overlay's thread,
 * where visibility flips only when it disagrees with the buffering flag. destroy unsubscribes and
 * detaches the overlay.
 */
package com.calvezo.player.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.calvezo.player.R;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.core.view.PlayerView;

import de.greenrobot.event.EventBus;

public class BufferingController implements Controller, PlayerEventListener.StateChanged {
	private final PlayerView mPlayerView;
	private final EventBus mEventBus;

	private final View mLayout;

	public BufferingController(Context context, PlayerView playerView, EventBus eventBus) {
		mPlayerView = playerView;
		mEventBus = eventBus;
		if (mEventBus != null) {
			mEventBus.register(this);
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing the player view as parent with attachToRoot false gives the layout its parent's
		// layout params without adding it; it is added below at a chosen index.
		mLayout = inflater.inflate(R.layout.buffering_layer, mPlayerView, false);

		if (mLayout != null) {
			mLayout.setVisibility(View.INVISIBLE);
			// Index 1 puts the overlay right above the player view's first child, so children
			// added later draw over it.
			mPlayerView.addView(mLayout, 1);
		}
	}

	@Override
	public void destroy() {
		if (mEventBus != null) {
			mEventBus.unregister(this);
		}

		if (mLayout != null) {
			mPlayerView.removeView(mLayout);
		}
	}

	@Override
	public void onEvent(PlayerEvent.StateChanged event) {
		final PlaybackState state = event.getPlaybackState();
		// Plain onEvent is delivered on the posting thread, so the visibility work is posted to
		// the view's thread.
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				// The two checks cover opposite cases: showing and not buffering hides, hidden and
				// buffering shows; any other combination leaves the overlay as it is.
				if (isShowing() && !state.isBuffering()) {
					hide();
				}
				if (!isShowing() && state.isBuffering()) {
					show();
				}
			}
		});
	}

	private void show() {
		if (mLayout != null) {
			mLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hide() {
		if (mLayout != null) {
			mLayout.setVisibility(View.INVISIBLE);
		}
	}

	private boolean isShowing() {
		return mLayout != null && mLayout.getVisibility() == View.VISIBLE;
	}
}
