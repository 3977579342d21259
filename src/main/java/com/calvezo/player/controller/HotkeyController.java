/*
 * Turns hardware key events from the event bus into player actions and on-screen feedback.
 * Play/pause, close and mute keys act only when the player fragment is ready, and each shows a
 * caption toast. Volume keys do not change the volume here; they open an interactive volume toast
 * whose icon and seek bar call the fragment's mute and set-volume methods. Both toasts are built
 * lazily from custom layouts and reused on later calls. The constructor registers with the bus and
 * destroy unregisters.
 */
package com.calvezo.player.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.receiver.KeyPressReceiver;
import com.calvezo.player.receiver.event.ReceiverEvent;
import com.calvezo.player.receiver.event.ReceiverEventListener;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

final public class HotkeyController implements Controller, ReceiverEventListener.CloseKeyPress,
		ReceiverEventListener.MuteKeyPress, ReceiverEventListener.PlayPauseKeyPress,
		ReceiverEventListener.VolumeDownKeyPress, ReceiverEventListener.VolumeUpKeyPress {
	private static final String TAG = Log.makeLogTag(HotkeyController.class);

	private final VideoPlayerFragment mPlayerFragment;
	private final EventBus mEventBus;
	private final KeyPressReceiver mKeyPressReceiver;

	private Toast mEventToast;
	private Toast mVolumeToast;

	public HotkeyController(VideoPlayerFragment playerFragment, EventBus eventBus,
							KeyPressReceiver keyPressReceiver) {
		mPlayerFragment = playerFragment;
		mEventBus = eventBus;
		mKeyPressReceiver = keyPressReceiver;

		if (mEventBus != null) {
			mEventBus.register(this);
		}
	}

	@Override
	public void destroy() {
		if (mEventBus != null) {
			mEventBus.unregister(this);
		}
	}

	/**
	 * The caption comes from the state before toggling, so a playing player shows the pause
	 * caption and icon, and a paused one shows play.
	 */
	@Override
	public void onEventMainThread(ReceiverEvent.PlayPauseKeyPress event) {
		if (mPlayerFragment == null || !mPlayerFragment.isReady()) {
			return; // nothing to do!
		}

		final PlaybackState playbackState = mPlayerFragment.getPlaybackState();
		if (playbackState.isPlaying()) {
			showEventToast(R.string.media_event_pause, R.drawable.btn_pause_normal);
		} else {
			showEventToast(R.string.media_event_play, R.drawable.btn_play_normal);
		}

		try {
			mPlayerFragment.togglePlayPause();
		} catch (IllegalPlayerStateException e) {
			Log.wtf(TAG, e);
		}
	}

	@Override
	public void onEventMainThread(ReceiverEvent.CloseKeyPress event) {
		if (mPlayerFragment == null || !mPlayerFragment.isReady()) {
			return; // nothing to do!
		}

		// Unlike play/pause, stop shows its toast only after the call succeeds; on failure the
		// error is logged and no toast appears.
		try {
			mPlayerFragment.stopPlayback();
		} catch (IllegalPlayerStateException e) {
			Log.wtf(TAG, e);
			return;
		}
		showEventToast(R.string.media_event_stop);
	}

	@Override
	public void onEventMainThread(ReceiverEvent.MuteKeyPress event) {
		if (mPlayerFragment == null || !mPlayerFragment.isReady()) {
			return; // nothing to do!
		}

		// Same order as stop: the mute caption appears only if muting did not throw.
		try {
			mPlayerFragment.muteVolume();
		} catch (IllegalPlayerStateException e) {
			Log.wtf(TAG, e);
			return;
		}
		showEventToast(R.string.media_event_mute);
	}

	@Override
	public void onEventMainThread(ReceiverEvent.VolumeUpKeyPress event) {
		// The volume toast appears only when the receiver's isIgnoreChangeVolumeByKeys flag is
		// set; otherwise the key press is ignored here.
		if (mKeyPressReceiver != null && mKeyPressReceiver.isIgnoreChangeVolumeByKeys()) {
			showVolumeToast();
		} // else do nothing
	}

	@Override
	public void onEventMainThread(ReceiverEvent.VolumeDownKeyPress event) {
		if (mKeyPressReceiver != null && mKeyPressReceiver.isIgnoreChangeVolumeByKeys()) {
			showVolumeToast();
		} // else do nothing
	}

	/**
	 * Restyles the reused volume toast, wires its icon and seek bar to the fragment, syncs them to
	 * the current volume and shows it near the screen top. Listeners are set again on every call,
	 * replacing those from the previous call on the same views.
	 */
	private void showVolumeToast() {
		final Toast toast = getVolumeToast();
		if (toast == null) {
			return;
		}

		View contentView = toast.getView();
		if (contentView != null) {
			int alignPx = getDimensionPixelOffset(R.dimen.controller_toast_volume_align);
			contentView.setBackgroundResource(R.drawable.volume_panel_dialog_bg);
			contentView.setPadding(alignPx, alignPx, alignPx, alignPx);

			// force opened state if user touched the controller
			contentView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Showing the toast again on touch keeps it up while the user works with it;
					// returning false lets the touch reach the child views.
					if (mVolumeToast != null) {
						mVolumeToast.show();
					}
					return false;
				}
			});

			final ImageView imageView = (ImageView) contentView.findViewById(R.id.volume_image);
			final SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.volume_seek);
			if (imageView != null) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mVolumeToast != null) {
							mVolumeToast.show();
						}
						if (mPlayerFragment.isReady()) {
							try {
								mPlayerFragment.muteVolume();
							} catch (IllegalPlayerStateException e) {
								Log.wtf(TAG, e);
								return;
							}
							// After muting, both the seek bar and the icon are reread from the
							// player so they show the new level.
							updateVolume(imageView, seekBar);
						}
					}
				});
			}
			if (seekBar != null) {
				seekBar.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (mVolumeToast != null) {
							mVolumeToast.show();
						}
						return false;
					}
				});

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags reach setVolume; the setProgress call in updateVolume
						// reports fromUser false, so syncing the bar does not loop back into the
						// player.
						if (fromUser && mPlayerFragment.isReady()) {
							try {
								mPlayerFragment.setVolume(progress);
							} catch (IllegalPlayerStateException e) {
								Log.wtf(TAG, e);
								return;
							}
							// Only the icon is updated, because the bar already shows the dragged
							// value; dragging to 0 switches it to the muted icon.
							updateVolumeLogo(imageView, progress);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
			}
			// Syncs both controls with the player's current volume before the toast is shown.
			updateVolume(imageView, seekBar);

			int topOffset = getDimensionPixelOffset(R.dimen.controller_toast_volume_top_offset);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, topOffset);
			toast.show();
		}
	}

	/**
	 * If the volume cannot be read, the error is logged and both views keep their previous state.
	 */
	private void updateVolume(ImageView imageView, SeekBar seekBar) {
		int volume;
		try {
			volume = mPlayerFragment.getVolume();
		} catch (IllegalPlayerStateException e) {
			Log.wtf(TAG, e);
			return;
		}
		if (seekBar != null) {
			seekBar.setProgress(volume);
		}
		updateVolumeLogo(imageView, volume);
	}

	private void updateVolumeLogo(ImageView imageView, int volume) {
		if (imageView != null) {
			// Any positive volume shows the active icon and zero or below shows muted; for
			// example, 0 gives muted and 1 gives active.
			if (volume > 0) {
				imageView.setImageResource(R.drawable.volume_activated_bg);
			} else {
				imageView.setImageResource(R.drawable.volume_muted_bg);
			}
		}
	}

	/**
	 * A drawable id of 0 hides the image.
	 */
	private void showEventToast(int textId) {
		showEventToast(textId, 0);
	}

	private void showEventToast(int textId, int drawableId) {
		final Toast toast = getEventToast();
		if (toast == null) {
			return;
		}

		View contentView = toast.getView();
		if (contentView != null) {
			// set caption text
			TextView textView = (TextView) contentView.findViewById(R.id.caption_text);
			if (textView != null) {
				// A non-positive id counts as absent, and the view becomes GONE so it takes no
				// space in the toast.
				if (textId > 0) {
					textView.setText(textId);
					textView.setVisibility(View.VISIBLE);
				} else {
					textView.setVisibility(View.GONE);
				}
			}

			// set caption image
			ImageView imageView = (ImageView) contentView.findViewById(R.id.caption_image);
			if (imageView != null) {
				if (drawableId > 0) {
					imageView.setImageResource(drawableId);
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				}
			}

			Point offset = getEventToastOffset();
			// If no offset can be computed, the reused toast keeps its default gravity or the one
			// set on an earlier call.
			if (offset != null) {
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, offset.x, offset.y);
			}
			toast.show();
		}
	}

	/**
	 * Created once and reused, so repeated key presses update one toast instead of stacking new
	 * ones.
	 */
	private Toast getEventToast() {
		if (mEventToast == null) {
			mEventToast = createToast(R.layout.controller_toast_keys, Toast.LENGTH_LONG);
		}
		return mEventToast;
	}

	private Toast getVolumeToast() {
		if (mVolumeToast == null) {
			mVolumeToast = createToast(R.layout.controller_toast_volume, Toast.LENGTH_LONG);
		}
		return mVolumeToast;
	}

	/**
	 * The toast view is inflated without a parent because the toast hosts it itself.
	 */
	private Toast createToast(int layoutId, int duration) {
		FragmentActivity activity = mPlayerFragment.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View toastView = inflater.inflate(layoutId, null);
		//noinspection ShowToast - use custom toast
		Toast toast = new Toast(activity);
		toast.setDuration(duration);
		toast.setView(toastView);
		return toast;
	}

	/**
	 * Returns 0 when the fragment has no activity, so padding and offsets fall back to zero.
	 */
	private int getDimensionPixelOffset(int dimensionId) {
		int result = 0;
		Context context = mPlayerFragment.getActivity();
		if (context != null) {
			Resources resources = context.getResources();
			if (resources != null) {
				result = resources.getDimensionPixelOffset(dimensionId);
			}
		}
		return result;
	}

	/**
	 * Computes the offset for a CENTER_HORIZONTAL|BOTTOM toast: x is the shift of the player's
	 * horizontal center from the screen center, and y is the distance from the screen bottom up to
	 * the player's bottom edge plus the controller margin. Returns null when the fragment,
	 * activity or view is missing.
	 */
	private Point getEventToastOffset() {
		if (mPlayerFragment != null) {
			FragmentActivity activity = mPlayerFragment.getActivity();
			if (activity != null) {
				View contentView = mPlayerFragment.getView();
				if (contentView != null) {
					int controllerAlignPx = getDimensionPixelOffset(
							R.dimen.controller_align);

					int[] location = new int[2];
					contentView.getLocationOnScreen(location);
					Point screenSize = AndroidUtils.getDisplaySize(activity);
					Rect playerRect = new Rect(location[0], location[1],
							location[0] + contentView.getWidth(),
							location[1] + contentView.getHeight());

					// Example: screen 1080x1920 with a player at left 0, top 200, size 1080x600
					// gives x = 0 + 540 - 540 = 0 and y = 1920 - 800 + align, which centers the
					// toast align pixels above the player's bottom edge.
					int x = playerRect.left + contentView.getWidth() / 2 - screenSize.x / 2;
					int y = screenSize.y - playerRect.bottom + controllerAlignPx;
					return new Point(x, y);
				}
			}
		}
		return null;
	}
}
