/*
 * Drives the main screen's video player: it turns a channel id or a DVR URL into a playback
 * source, puts parental, adult and local-start dialogs in front of channels, and reacts to player
 * and controller callbacks. A channel start either goes through AdsHelper or sends an async
 * channel info request, and onChannelInfo takes the finished task, stores the ChannelInfo and
 * schedules playChannel, which picks a low or high stream and hands it to internalPlay. Shared
 * fields hold the current channel id, its ChannelInfo, the chosen stream URL and quality, and the
 * player state set by the activity. A watch timeout timer runs after each channel start and, when
 * it fires, closes playback and sends the user to login, subscriptions or a free SD offer.
 */
package com.calvezo.app.activity.helper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.AboutActivity;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.ChannelStream;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.mediaplayer.DataSource;
import com.calvezo.app.statistics.events.MediaEvent;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.AsyncTaskManager.Command.BrokenChannelCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.ChannelInfoCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordRequestCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.widget.MediaController.MediaController;
import com.calvezo.app.widget.VideoViewExt;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public class VideoHelper {

	/**
	 * STATE_FULLSCREEN gates playback on small screens and decides whether close and error paths
	 * also call hidePlayer; STATE_HIDDEN blocks resuming after a pause.
	 */
	public final static int STATE_HIDDEN = 1;
	public final static int STATE_VISIBLE = 2;
	public final static int STATE_FULLSCREEN = 3;

	private MainActivity mActivity;
	private Context mContext;
	private VideoViewExt mVideoPlayer;
	private MediaController mVideoController;
	private AdsHelper mAdsHelper;

	private RelativeLayout mVideoInfo;
	private TextView mVideoInfoMessage;
	/**
	 * In this class the handler only ever carries mWatchTimeoutTask, so resetWatchTimeoutTimer
	 * clearing all its messages has the same effect as cancelling that task.
	 */
	private Handler mWatchTimeoutHandler = new Handler();
	/**
	 * Holds the delayed mLocalChannelTask that starts a local channel after its start timeout; it
	 * is cancelled by the local dialog's Cancel button and at every playChannel entry.
	 */
	private Handler mLocalChannelTimeoutHandler = new Handler();
	/**
	 * Shared by the local channel dialog and the adult dialog; mLocalChannelTask dismisses
	 * whichever is still showing when its delay ends.
	 */
	private AlertDialog mLocalChannelDialog;
	private AlertDialog mSaveRecordingsDialog;

	private int mCurrentState;
	private int mChannelId;
	private ChannelInfo mChannelInfo;
	/**
	 * Set on pause when something was playing or loaded or the output is remote; isResumeState
	 * requires it before resumePlayer may restart playback.
	 */
	private boolean mPlayAfterPause;
	/**
	 * One-shot permission: mLocalChannelTask sets it so the following playChannel skips the local
	 * dialog, and playChannel clears it again so the next local channel waits too.
	 */
	private boolean mCanPlayLocal = false;
	/**
	 * No code here resets it, so once the adult dialog is confirmed later adult channels start
	 * without asking for the helper's lifetime.
	 */
	private boolean mIsAdultConfirmed = false;
	private Toast mToaster;
	/**
	 * Allows exactly one silent stream error for the channel stored as getChannelPlay in the
	 * settings; after that first use it stays false and every error shows a dialog.
	 */
	private boolean mErrorDialogCanCancel = true;
	private boolean mIsDVR = false;
	/**
	 * URL and quality label of the stream last handed to the player; emptied for DVR and before
	 * each channel info result, and a broken channel is only reported while the URL is non-empty.
	 */
	private String mChannelInfoStream;
	private String mChannelInfoQuality;
	/**
	 * Initialised true and never reassigned here, so playerHide and playerShow toggle visibility;
	 * the false branch resizes the view instead.
	 */
	private boolean mIsRealHidePlayer = true;

	/**
	 * Posted on the player view by onChannelInfo so playChannel runs 50 ms after the info arrives
	 * rather than inline.
	 */
	private Runnable mLoadPlayerStream = new Runnable() {
		@Override
		public void run() {
			playChannel();
		}
	};

	private VideoViewExt.OnBrokenChannelListener mBrokenChannelListener = new VideoViewExt.OnBrokenChannelListener() {
		@Override
		public void onBrokenChannel() {
			// Stops and clears the source before showing the info panel, then reports the broken
			// stream through an async BrokenChannelCommand with the channel id, URL and quality;
			// onBrokenChannel(Task) shows the confirmation toast.
			if(isValidChannelInfo()) {
				if(mVideoPlayer != null) {
					mVideoPlayer.stopPlayback();
				}
				if(getState() == STATE_FULLSCREEN) {
					mActivity.hidePlayer();
				}
				mVideoPlayer.clearVideoSource();
				showPlayerInfo(true);
				getAdsHelper().hide();
				// DVR playback leaves the stream URL empty in start(String), so only channel
				// streams are ever reported.
				if(mChannelInfoStream != null && mChannelInfoStream.length() > 0) {
					Toast.makeText(mContext, mContext.getString(R.string.videoplayer_broken_channel_reporting), Toast.LENGTH_SHORT).show();
					mActivity.getAsyncTaskManager().setupTask(
							new Task(
									new BrokenChannelCommand(
											mChannelInfo.getId(),
											mChannelInfoStream,
											mChannelInfoQuality))
							);
				}
			}
		}
	};

	private VideoViewExt.OnCloseChannelListener mCloseChannelListener = new VideoViewExt.OnCloseChannelListener() {
		@Override
		public void onCloseChannel(boolean isFromPlay) {
			// In fullscreen, closing returns to the embedded layout; on large screens the source
			// is left as is, while smaller screens clear it and show the info panel.
			if(getState() == STATE_FULLSCREEN) {
				mActivity.hidePlayer();
				if(!ScreenHelper.isLargeScreen()) {
					showPlayerInfo(true);
					getAdsHelper().hide();
					if(mVideoPlayer != null) {
						mVideoPlayer.clearVideoSource();
					}
				}
			} else {
				// Outside fullscreen there is no smaller view to fall back to: a close from play
				// ends the activity, otherwise the channel helper asks for confirmation.
				if(isFromPlay) {
					mActivity.finish();
				} else {
					if(mActivity.getChannelHelper() != null) {
						mActivity.getChannelHelper().showExitDialog();
					}
				}
			}
		}
		@Override
		public void onHideChannel(boolean isFromPlay) {
			// Hiding suspends rather than stops the player, then clears the source so the info
			// panel replaces the video.
			suspend();
			if(getState() == STATE_FULLSCREEN) {
				mActivity.hidePlayer();
			}
			mVideoPlayer.clearVideoSource();
			showPlayerInfo(true);
			getAdsHelper().hide();
		}
	};

	private VideoViewExt.OnChangeSizeListener mChangeSizeListener = new VideoViewExt.OnChangeSizeListener() {
		@Override
		public void onChangeSizeChannel(boolean isFullscreen) {
			// The isFullscreen argument is ignored; toggleFullscreen decides from the stored
			// state.
			toggleFullscreen();
		}
	};

	private MediaController.OnStreamChangedListener mStreamChangeListener = new MediaController.OnStreamChangedListener() {
		@Override
		public void onStreamChange(int which) {
			// When the chosen quality has no URL, the controller is flipped back to the other
			// stream and a toast explains it, leaving playback untouched. Otherwise the new URL is
			// remembered and saved as the preferred quality, and playback restarts with the
			// previous data source's start time, or 0 when there was none.
			if(isValidChannelInfo()) {
				String streamQuality = "";
				String streamUrl = null;
				if(which == MediaController.STREAM_HIGH) {
					streamQuality = "high";
					streamUrl = mChannelInfo.getStreamHigh().getUrl();
					if(streamUrl == null) {
						mVideoController.setStream(MediaController.STREAM_LOW);
						mVideoController.updateStreamToggler();
						showToast(mContext.getString(R.string.videoplayer_streamhigh_notfound));
					}
				} else {
					streamQuality = "low";
					streamUrl = mChannelInfo.getStreamLow().getUrl();
					if(streamUrl == null) {
						mVideoController.setStream(MediaController.STREAM_HIGH);
						mVideoController.updateStreamToggler();
						showToast(mContext.getString(R.string.videoplayer_streamlow_notfound));
					}
				}
				if(streamUrl != null) {
					setChannelStreamInfo(streamUrl, streamQuality);
					mVideoPlayer.stopPlayback();

					DataSource ds = mVideoPlayer.getDataSource();
					int startTime = ds == null ? 0 : ds.getStartTime();

					Channel channel = CalveZoTV.getChannel(mChannelInfo.getId());
					ds = new DataSource.Builder(Uri.parse(streamUrl))
						.setTitle(channel.getTitle())
						.setCreator(channel.getGroup())
						.setArtUri(Uri.parse(channel.getLogoExtraBig()))
						.setUpnpEnabled(channel.isUpnpEnabled())
						.setStartTime(startTime)
						.build();
					mVideoPlayer.setDataSource(ds);
					mVideoPlayer.start();
					// Each stream can carry its own watch timeout, so the timer restarts with the
					// value getWatchTimeout now reads for the selected quality.
					startWatchTimeoutTimer(getWatchTimeout());
				}
			}
		}
	};

	private MediaController.OnRecordingListener mRecordingListener = new MediaController.OnRecordingListener() {
		@Override
		public boolean onRecordingStart() {
			// Returns false after a toast when the user is not logged in, and true otherwise, even
			// when there is no channel info to mark.
			if(!API.getInstance().isLoggedIn()) {
				showToast(R.string.record_not_logged);
				return false;
			} else {
				if(mChannelInfo != null) {
					mChannelInfo.startRecording();
				}
				return true;
			}
		}
		@Override
		public boolean onRecordingStop() {
			if(mChannelInfo != null) {
				mChannelInfo.stopRecording();
				// The stop result comes from checkRecordingStatus, which may open the save dialog
				// or an error dialog for the last recording.
				return checkRecordingStatus();
			}
			return true;
		}
	};

	private Runnable mLocalChannelTask = new Runnable() {
		@Override
		public void run() {
			// Dismissal can throw if the window is gone; the error is only logged so the delayed
			// start still happens.
			if(mLocalChannelDialog != null && mLocalChannelDialog.isShowing()) {
				try {
					mLocalChannelDialog.dismiss();
				} catch(Exception ex) {Log.d(ex.getMessage());}
			}
			mCanPlayLocal = true;
			playChannel();
		}
	};

	private Runnable mWatchTimeoutTask = new Runnable() {
		@Override
		public void run() {
			Log.d("VideoHelper: startWatchTimeoutTimer => TIMEOUT");
			// isPlaying is read before stop() so the dialogs below only appear when the timeout
			// cut off active playback, not a load that never started.
			boolean isPlaying = mVideoPlayer != null && mVideoPlayer.isPlaying();
			//close channel
			stop();
			if(getState() == STATE_FULLSCREEN) {
				mActivity.hidePlayer();
			}
			mVideoPlayer.clearVideoSource();
			setPlayerInfoExpired(true);
			showPlayerInfo(true);
			getAdsHelper().hide();
			//show dialogs
			if(isPlaying) {
				// The free SD offer applies only when the channel supports free SD mode and the
				// high stream was selected; a low stream or another channel leads to the
				// subscription path.
				boolean isHigh = mVideoController != null && mVideoController.isHighStream();
				boolean needFreeSd = false;
				if(mChannelId > 0) {
					Channel channel = CalveZoTV.getChannel(mChannelId);
					if(channel != null && channel.isFreeSdMode() && isHigh) {
						needFreeSd = true;
					}
				}
				// Logged-in users get the free SD dialog or the subscriptions screen; others go to
				// login with either the channel id under needFreeSD or the needSubscription flag.
				if(API.getInstance().isLoggedIn()) {
					if(needFreeSd) {
						showFreeSdDialog();
					} else {
						mActivity.startActivity(new Intent(mContext, SubscriptionsActivity.class));
					}
				} else {
					Intent intent = new Intent(mContext, LoginActivity.class);
					if(needFreeSd) {
						intent.putExtra("needFreeSD", mChannelId);
					} else {
						intent.putExtra("needSubscription", true);
					}
					mActivity.startActivityForResult(intent, 2);
				}
			}
		}
	};

	private View.OnClickListener mVideoLogoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			Log.d("VideoHelper: VideoLogo click");
			mActivity.startActivity(new Intent(mContext, AboutActivity.class));
		}
	};

	@SuppressLint("ShowToast")
	public VideoHelper() {
		Log.d("Construct: VideoHelper()");
		// Requires MainActivity.getInstance() to already hold the inflated player layout, because
		// every view is looked up from it here; the version text and logo may be absent and are
		// checked.
		mActivity = MainActivity.getInstance();
		mContext = mActivity.getContext();
		mVideoPlayer = (VideoViewExt)mActivity.findViewById(R.id.videoplayer_videoview);
		mVideoInfo = (RelativeLayout)mActivity.findViewById(R.id.videoplayer_information);
		mVideoInfoMessage = (TextView)mActivity.findViewById(R.id.videoplayer_information_text);
		// A single Toast is kept and showToast only replaces its text, so rapid messages reuse one
		// toast instead of queueing several.
		mToaster = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		TextView appVersion = (TextView)mActivity.findViewById(R.id.videoplayer_information_version);
		if(appVersion != null) {
			String version = CalveZoTV.getVersion();
			// Debug builds show the version string with " (DEV)" appended.
			appVersion.setText(API.isAndroidDebug ? (version + " (DEV)") : version);
		}

		ImageView videoLogo = (ImageView)mActivity.findViewById(R.id.videoplayer_information_logo);
		if(videoLogo != null) {
			videoLogo.setOnClickListener(mVideoLogoClickListener);
		}

		// init must run after the player view is found, because it attaches the controller and all
		// player listeners to that view.
		mAdsHelper = new AdsHelper(this);

		init();
	}

	public AdsHelper getAdsHelper() {
		return mAdsHelper;
	}
	public VideoViewExt getPlayer() {
		return mVideoPlayer;
	}
	/**
	 * Playback is stopped, the watch timer cleared, the player factory refreshed from the current
	 * output device and the controller reset before any check, so a blocked channel never leaves
	 * the previous one running. Parental control is checked before adult content.
	 */
	public void start(int channelId) {
		mIsDVR = false;
		// True when the id differs from the previous one: a new channel goes through
		// AdsHelper.showOrPlay, while restarting the same id sends a channel info request
		// directly. The adult dialog sets mChannelId to -1 before calling back, which forces the
		// ads path.
		boolean isOldChannelId = mChannelId != channelId;
		mChannelId = channelId;
		Channel channel = CalveZoTV.getChannel(channelId);
		mVideoPlayer.stopPlayback();
		resetWatchTimeoutTimer();
		mVideoPlayer.setMediaPlayerFactory(OutputDeviceManager.getInstance().getMediaPlayerFactory());
		if(mVideoController != null) {
			mVideoController.reset();
		}
		if(channel != null && !channel.isWatchable()) {
			showParentalControlDialog();
		} else if(channel != null && channel.isAdultContent() && !mIsAdultConfirmed) {
			showAdultDialog();
		} else {
			getAdsHelper().hide();
			if(isOldChannelId) {
				getAdsHelper().showOrPlay(channelId);
			} else {
				// Create new request
				sendChannelInfoRequest(channelId);
			}
		}
	}

	/**
	 * Plays a ready DVR URL with no channel info request; the stream fields are emptied so broken
	 * channel reports are skipped, and the quality toggler is disabled because only one URL
	 * exists.
	 */
	public void start(String url) {
		mIsDVR = true;
		mVideoPlayer.stopPlayback();
		getAdsHelper().hide();
		resetWatchTimeoutTimer();
		mVideoPlayer.setMediaPlayerFactory(OutputDeviceManager.getInstance().getMediaPlayerFactory());
		mChannelInfoStream = "";
		mChannelInfoQuality = "";
		if(mVideoController != null) {
			mVideoController.reset();
			mVideoController.setStreamTogglerEnabled(false);
		}
		playChannel(url);
	}

	public boolean isDvr() {
		return mIsDVR;
	}

	public void sendChannelInfoRequest(int channelId) {
		// Ids of 0 or below are only logged and no task is queued.
		if(channelId <= 0) {
			Log.d("Invalid channel id for channel info request!");
		} else {
			// The quality follows isLowStreamSelected, which at this point still reads the
			// ChannelInfo held from the previous request.
			String quality = isLowStreamSelected() ? "low" : "high";
			Task task = new Task(new ChannelInfoCommand(channelId, quality));
			task.setMessage(mContext.getString(R.string.loading_channel_info));
			// The loading dialog cannot be cancelled while the request runs; onChannelInfo and
			// onRecordRequest make it cancelable again.
			mActivity.setAsyncDialogCancelable(false);
			mActivity.getAsyncTaskManager().setupTask(task);
		}
	}

	/**
	 * Sends the current channel's last recording with the typed title and description; a null
	 * value keeps what the request already has, and a missing or invalid recording only shows an
	 * internal error toast.
	 */
	private void sendRecordingsRequest(String title, String description) {
		RecordingRequest request = null;
		if(mChannelInfo != null) {
			request = mChannelInfo.getLastRecording();
		}
		if(request != null && request.isValid()) {
			if(title != null) {
				request.setTitle(title);
			}
			if(description != null) {
				request.setDescription(description);
			}
			Task task = new Task(new RecordRequestCommand(request));
			task.setMessage(mContext.getString(R.string.loading_recordings_request));
			mActivity.setAsyncDialogCancelable(false);
			mActivity.getAsyncTaskManager().setupTask(task);
		} else {
			showToast(R.string.error_internal);
		}
	}

	public int getState() {
		return mCurrentState;
	}
	/**
	 * onSetState pushes the new state into the controller right after it is stored.
	 */
	public void setState(int state) {
		mCurrentState = state;
		onSetState(state);
	}

	private void onSetState(int state) {
		if(mVideoController != null) {
			// Only screens that are not big force the controller into fullscreen-only mode.
			mVideoController.setFullscreenOnly(ScreenHelper.isBig() ? false : true);
			mVideoController.setFullscreen(state == STATE_FULLSCREEN);
		}
		mVideoController.onToggleFullscreen();
	}

	private void init() {
		mPlayAfterPause = false;
		// Wires both directions: controller callbacks for stream change and recording, and player
		// callbacks for broken, closed and resized channels.
		mVideoController = new MediaController(mContext);
		mVideoController.setOnStreamChangedListener(mStreamChangeListener);
		mVideoController.setOnRecordingListener(mRecordingListener);
		mVideoPlayer.setMediaController(mVideoController);
		mVideoPlayer.setOnBrokenChannelListener(mBrokenChannelListener);
		mVideoPlayer.setOnCloseChannelListener(mCloseChannelListener);
		mVideoPlayer.setOnChangeSizeListener(mChangeSizeListener);
	}

	public ChannelInfo getChannelInfo() {
		return mChannelInfo;
	}

	/**
	 * On small screens nothing plays until the player is fullscreen. Local channels first wait
	 * getStartTimeout seconds behind a dialog, e.g. 5 gives a 5000 ms delay, after which
	 * mLocalChannelTask calls back here with mCanPlayLocal set.
	 */
	public void playChannel() {
		if(ScreenHelper.isLargeScreen() || getState() == STATE_FULLSCREEN) {
			if(isValidChannelInfo()) {
				// Any pending local start is cancelled first so repeated calls cannot stack
				// delayed starts.
				mLocalChannelTimeoutHandler.removeCallbacks(mLocalChannelTask);
				if(mChannelInfo.isLocal() && !mCanPlayLocal) {
					mLocalChannelTimeoutHandler.postDelayed(mLocalChannelTask, mChannelInfo.getStartTimeout() * 1000);
					showLocalChannelDialog(mChannelInfo.getStartTimeoutMessage());
				} else {
					mCanPlayLocal = false;
					String streamUrl = null;
					try {
						streamUrl = getChannelStream();
					} catch(Exception ex) {
						// A stream that cannot be chosen shows an error dialog and nothing is
						// played.
						showStreamErrorDialog(ex.getMessage());
						return;
					}
					// The timer starts before playback; a timeout of 0 or less disables it.
					startWatchTimeoutTimer(getWatchTimeout());

					mVideoPlayer.setDvrMode(false);
					Channel channel = CalveZoTV.getChannel(mChannelId);
					// VOD and VOX channels play in DVR mode; every other channel has it switched
					// off.
					if(channel != null && (channel.isVod() || channel.isVox())) {
						Log.d("Playing VOD/VOX channel, setup dvr mode!");
						mVideoPlayer.setDvrMode(true);
					}
					if(mVideoController != null) {
						mVideoController.setRecordingEnabled(mChannelInfo.isRecordable());
					}

					Log.d("VideoHelper: Play channel " + mChannelInfo.getId() + ": " + streamUrl);
					// The channel start time is used only when ChannelInfo says the chosen URL is
					// seekable; otherwise playback starts at 0.
					internalPlay(streamUrl, mChannelInfo.isSeekable(streamUrl) ? mChannelInfo.getStartTime() : 0);
				}
			}
		} else {
			Log.d("Cant start playing without fullscreen on small display!");
		}
	}

	/**
	 * Get watch timeout depending on stream type
	 * @return seconds
	 */
	private long getWatchTimeout() {
		// Prefers the timeout of the stream matching the controller's quality; a missing or
		// negative value falls back to the channel's own timeout, and without channel info the
		// result is -1, which disables the timer. Without a controller only the channel value is
		// used.
		long result = -1;
		if(mChannelInfo != null) {
			ChannelStream stream = null;
			if(mVideoController != null) {
				if(mVideoController.isHighStream()) {
					stream = mChannelInfo.getStreamHigh();
				} else {
					stream = mChannelInfo.getStreamLow();
				}
				if(stream != null) {
					result = stream.getWatchTimeout();
				}
			}
			if (result < 0) { // use watch timeout of tvg
				result =  mChannelInfo.getWatchTimeout();
			}
		}
		return result;
	}

	/**
	 * A positive offset is recorded on ChannelInfo and appended as a query parameter, e.g. 120
	 * gives url + "&offset=120". A stream selection error returns silently, and internalPlay gets
	 * no start time so the player keeps its previous one.
	 */
	public void playChannelOffset(long offset) {
		String streamUrl = null;
		try {
			streamUrl = getChannelStream();
		} catch(Exception ex) {
			return;
		}
		if(streamUrl != null && streamUrl.length() > 0) {
			if(offset > 0) {
				mChannelInfo.setForwardOffset(offset);
				streamUrl += "&offset=" + offset;
			}
			internalPlay(streamUrl);
		}
	}

	/**
	 * Plays a raw URL in DVR mode with recording disabled and a start time of 0; like playChannel
	 * it refuses on small screens outside fullscreen, and null or empty URLs are ignored.
	 */
	public void playChannel(String streamUrl) {
		if(ScreenHelper.isLargeScreen() || getState() == STATE_FULLSCREEN) {
			if(streamUrl != null && streamUrl.length() > 0) {
				if(mVideoPlayer != null) {
					mVideoPlayer.setDvrMode(true);
				}
				if(mVideoController != null) {
					mVideoController.setRecordingEnabled(false);
				}
				Log.d("VideoHelper: Play url => " + streamUrl);
				internalPlay(streamUrl, 0);
			}
		} else {
			Log.d("Can't start playing without fullscreen on small display!");
		}
	}

	private void internalPlay(String url) {
		// -1 tells the two-argument form to keep whatever start time the player already has.
		internalPlay(url, -1);
	}
	/**
	 * Channel playback takes title, group, logo and the UPnP flag from the channel and posts a
	 * ChannelOpen analytics event; DVR playback takes title and image from the activity; with
	 * neither, only the URI with UPnP enabled is set. Any exception is logged and playback is left
	 * as it was.
	 */
	private void internalPlay(String url, long startTime) {
		if(url != null) {
			try {
				getAdsHelper().hideAdsControls();
				showPlayerInfo(false);
				showPlayerView();
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				if(startTime >= 0) {
					mVideoPlayer.setStartTime(startTime);
				}

				DataSource.Builder builder = new DataSource.Builder(Uri.parse(url))
					.setUpnpEnabled(true);

				if (null != mChannelInfo && !isDvr()) {
					Channel channel =CalveZoTV.getChannel(mChannelInfo.getId());
					builder.setTitle(channel.getTitle())
						.setCreator(channel.getGroup())
						.setArtUri(Uri.parse(channel.getLogoExtraBig()))
						.setUpnpEnabled(channel.isUpnpEnabled());

					// send analytics for channel play
					EventBus.getDefault().post(new MediaEvent.MediaOpen.ChannelOpen(channel, mChannelInfo));
				} else if (isDvr()) {
					builder.setTitle(mActivity.getDvrTitle())
						.setArtUri(Uri.parse(mActivity.getDvrImage()));
				}

				DataSource ds = builder.build();

				mVideoPlayer.setDataSource(ds);
				mVideoPlayer.start();
			} catch(Exception ex) {
				Log.d("VideoHelper: " + ex.getMessage());
			}
		}
	}

	public boolean isPlayerRemote() {
		return mVideoPlayer != null ? mVideoPlayer.isRemote() : false;
	}

	/**
	 * Low is taken when it exists and either low is preferred or high is missing; otherwise high
	 * is taken if it exists. For example low null and high set gives high. The result must contain
	 * an rtsp, http or https scheme, the toggler is enabled only when both URLs exist, and each
	 * failure throws a localized message that playChannel shows in the error dialog.
	 */
	private String getChannelStream() throws Exception {
		if(isValidChannelInfo()) {
			String result = null;
			String streamLow = mChannelInfo.getStreamLow().getUrl();
			String streamHigh = mChannelInfo.getStreamHigh().getUrl();
			String quality = "";
			if(streamLow != null) {
				if(isLowStreamSelected() || streamHigh == null) {
					quality = "low";
					mVideoController.setStream(MediaController.STREAM_LOW);
					result = streamLow;
				}
			}
			if(streamHigh != null && result == null) {
				mVideoController.setStream(MediaController.STREAM_HIGH);
				quality = "high";
				result = streamHigh;
			}
			if(result != null && result.length() > 0) {
				if(result.contains("rtsp://") || result.contains("http://") || result.contains("https://")) {
					mVideoController.setStreamTogglerEnabled(streamHigh != null && streamLow != null);
					setChannelStreamInfo(result, quality);
				} else {
					result = null;
					throw new Exception(mContext.getString(R.string.videoplayer_streamerror_wrongsteamtype));
				}
			} else {
				throw new Exception(mContext.getString(R.string.videoplayer_streamerror_notfound));
			}
			return result;
		} else {
			throw new Exception(mContext.getString(R.string.videoplayer_streamerror_notvalid));
		}
	}

	private boolean isLowStreamSelected() {
		// Low is forced when the activity redirects to this channel as a free channel, or when the
		// saved setting prefers low quality.
		return (mChannelInfo != null && mActivity.getRedirectToFreeChannel() == mChannelInfo.getId()) || API.getInstance().getSetting().isCurrentQualityLow();
	}

	/**
	 * An id of 0 or below counts as no channel info.
	 */
	private boolean isValidChannelInfo() {
		return mChannelInfo != null && mChannelInfo.getId() > 0;
	}

	/**
	 * The panel is shown only outside fullscreen, where the player is hidden and the watch timer
	 * cancelled. Any other call, including show true while fullscreen, hides the panel, resets its
	 * text to the not-ready message and shows the player.
	 */
	public void showPlayerInfo(final boolean show) {
		if(show && getState() != STATE_FULLSCREEN) {
			playerHide();
			mVideoInfo.setVisibility(View.VISIBLE);
			resetWatchTimeoutTimer();
		} else {
			mVideoInfo.setVisibility(View.GONE);
			setPlayerInfoExpired(false);
			playerShow();
		}
	}

	/**
	 * Switches the panel text between the expired message in opaque red and the not-ready message
	 * in opaque white.
	 */
	public void setPlayerInfoExpired(boolean expired) {
		if(mVideoInfoMessage != null) {
			if(expired) {
				mVideoInfoMessage.setText(R.string.videoplayer_watchtimeout_expired);
				mVideoInfoMessage.setTextColor(0xFFFF0000);
			} else {
				mVideoInfoMessage.setText(R.string.videoplayer_not_ready);
				mVideoInfoMessage.setTextColor(0xFFFFFFFF);
			}
		}
	}

	public Uri getPlayedUrl() {
		return mVideoPlayer.getVideoURI();
	}

	/**
	 * Clears the source and returns to the info panel; outside fullscreen this also cancels the
	 * watch timer through showPlayerInfo.
	 */
	public void clearPlayerState() {
		if(mVideoPlayer != null) {
			mVideoPlayer.clearVideoSource();
		}
		showPlayerInfo(true);
	}

	/**
	 * Resuming needs a pause that left something to play, a player that is not hidden, a loaded
	 * URI, and no pending tvguide channel or DVR link, since activityOnStart gives those priority.
	 */
	private boolean isResumeState() {
		return mPlayAfterPause && getState() != STATE_HIDDEN && getPlayedUrl() != null && mActivity.getPlayAfterTvguide() <= 0 && TextUtils.isEmpty(mActivity.getPlayDvr());
	}

	/**
	 * Returns true when it resumed, so the caller can skip starting anything else.
	 */
	public boolean resumePlayer() {
		if(isResumeState()) {
			Log.d("Resume after pause!");
			resume();
			return true;
		}
		return false;
	}
	/**
	 * Pairs with activityOnDestroy, which detaches the same media route callback.
	 */
	public void activityOnCreate() {
		if(mVideoPlayer != null) {
			mVideoPlayer.attachMediaRouterCallback();
		}
	}

	public void activityOnDestroy() {
		if(mVideoPlayer != null) {
			mVideoPlayer.detachMediaRouterCallback();
		}
	}

	/**
	 * When not resuming, the player is cleared first, then a pending tvguide channel wins over a
	 * pending DVR link; if neither exists a fullscreen player is closed.
	 */
	public void activityOnStart() {
		if(isResumeState()) {
			Log.d("Skip by resume state");
		} else {
			clearPlayerState();
			// Check for play from tvguide
			int channelId = mActivity.getPlayAfterTvguide();
			if(channelId > 0) {
				// The tvguide id is cleared before playing so a later start does not replay it.
				mActivity.setPlayAfterTvguide(0);
				mActivity.playChannel(channelId);
			} else {
				// Check for play dvr
				String link = mActivity.getPlayDvr();
				if(!TextUtils.isEmpty(link)) {
					mActivity.playChannel(link);
					// The DVR request is cleared once it has been handed on.
					mActivity.setPlayDvr(0, "", "", "");
				} else if(getState() == STATE_FULLSCREEN) {
					mActivity.hidePlayer();
				}
			}
		}
	}

	/**
	 * Local playback that is still loading is stopped on pause while remote playback continues.
	 * mPlayAfterPause is computed afterwards, so a loaded URI or a remote route still allows
	 * resuming.
	 */
	public void activityOnPause() {
		getAdsHelper().hide();
		if(mVideoController != null && mVideoPlayer != null && mVideoController.isShowingLoading()) {
			if(!mVideoPlayer.isRemote()) {
				mVideoPlayer.stopPlayback();
			}
		}
		mPlayAfterPause = (mVideoPlayer != null && (mVideoPlayer.isPlaying() || getPlayedUrl() != null)) || isPlayerRemote();
	}

	public void setPlayAfterPause(boolean playAfterPause) {
		mPlayAfterPause = playAfterPause;
	}

	/**
	 * Remote outputs are not stopped, so playback on the external device continues while the
	 * activity is stopped.
	 */
	public void activityOnStop() {
		getAdsHelper().hide();
		if(mVideoPlayer != null && !mVideoPlayer.isRemote()) {
			mVideoPlayer.stopPlayback();
		}
	}

	/**
	 * A cancelled task stops playback and shows the info panel. Otherwise the previous info and
	 * stream fields are cleared first, so a null result or a failed get leaves no stale channel
	 * behind; a null result shows the retry dialog, while an exception is only logged.
	 */
	public void onChannelInfo(Task task) {
		mActivity.setAsyncDialogCancelable(true);
		if(task.isCancelled()) {
			if(isPlaying()) {
				stop();
			}
			showPlayerInfo(true);
			return;
		}
		mChannelInfo = null;
		mChannelInfoStream = "";
		mChannelInfoQuality = "";
		try {
			Object result = task.get();
			if(result != null) {
				mChannelInfo = (ChannelInfo)result;
				if(mVideoPlayer != null) {
					mVideoPlayer.postDelayed(mLoadPlayerStream, 50);
				} else {
					playChannel();
				}
			} else {
				showErrorNoChannelInfoDialog();
			}
		} catch(Exception ex) {
			Log.d("ChannelInfo: " + ex.getMessage());
		}
	}
	/**
	 * Any 2xx code counts as success, e.g. 201 shows the recorded toast, while 404 shows the
	 * record title, ". " and the server's response message; a null result shows an internal error.
	 */
	public void onRecordRequest(Task task) {
		mActivity.setAsyncDialogCancelable(true);
		try {
			Object result = task.get();
			if(result != null) {
				HttpResponse response = (HttpResponse)result;
				int code = response.getResponseCode();
				if(code >= 200 && code < 300) {
					showToast(mActivity.getString(R.string.recordings_recorded));
				} else {
					showToast(mActivity.getString(R.string.record_title) + ". " + response.getResponseMessage());
				}
			} else {
				showToast(R.string.error_internal);
			}
		} catch(Exception ex) {
			Log.d("RecordRequest: " + ex.getMessage());
		}
	}
	/**
	 * Shows the reported toast only when the task returned true; a cancelled task is ignored.
	 */
	public void onBrokenChannel(Task task) {
		if(!task.isCancelled()) {
			try {
				boolean result = (Boolean) task.get();
				if(result) {
					Toast.makeText(mContext, mContext.getString(R.string.videoplayer_broken_channel_reported), Toast.LENGTH_SHORT).show();
				}
			} catch(Exception ex) {
				Log.d("BrokenChannel: " + ex.getMessage());
			}
		}
	}

	private void showToast(String text) {
		if(mToaster != null) {
			mToaster.setText(text);
			mToaster.show();
		}
	}
	private void showToast(int id) {
		if(mToaster != null) {
			mToaster.setText(id);
			mToaster.show();
		}
	}
	/**
	 * Asks the activity to hide or show the player depending on the stored state.
	 */
	public void toggleFullscreen() {
		if(getState() == STATE_FULLSCREEN) {
			mActivity.hidePlayer();
		} else {
			mActivity.showPlayer();
		}
	}
	public void suspend() {
		if(mVideoPlayer != null) {
			Log.d("VideoHelper: suspend()");
			mVideoPlayer.baseSuspend();
		}
	}
	/**
	 * Makes the view visible and restarts playback unless the player reports state 3 or 1; a
	 * player that can play is started directly, otherwise its base resume runs.
	 */
	public void resume() {
		if(mVideoPlayer != null) {
			Log.d("VideoHelper: resume()");
			showPlayerView();
			if(mVideoPlayer.getCurrentState() != 3
					&& mVideoPlayer.getCurrentState() != 1) {
				if(mVideoPlayer.canPlay()) {
					mVideoPlayer.start();
				} else {
					mVideoPlayer.baseResume();
				}
			}
		}
	}
	public void stop() {
		if(mVideoPlayer != null) {
			Log.d("VideoHelper: stop()");
			mVideoPlayer.stopPlayback();
		}
	}
	public void togglePlayPause() {
		if (null != mVideoPlayer) {
			mVideoPlayer.togglePlayPause();
		}
	}
	public void hideAllControls() {
		if (null != mVideoPlayer) {
			mVideoPlayer.hideAllControls();
		}
	}
	public boolean isPlaying() {
		return mVideoPlayer != null && mVideoPlayer.isPlaying();
	}
	/**
	 * DVR player state
	 */
	public void seekNext(boolean forward) {
		// Jumps 300000 ms, five minutes, only while a DVR stream plays; a target not strictly
		// between 0 and the duration is dropped, e.g. position 200000 going back gives -100000 and
		// no seek happens.
		if(isPlaying() && mVideoPlayer.isDvr()) {
			int duration = mVideoPlayer.getDuration();
			int pos = mVideoPlayer.getCurrentPosition();
			int miliseconds = 300000;
			pos = forward ? pos + miliseconds : pos - miliseconds;
			if(pos > 0 && pos < duration) {
				mVideoPlayer.seekTo(pos);
			}
		}
	}
	/**
	 * Remembers the URL and quality for broken channel reports and saves the preference: "high" in
	 * any letter case stores true, anything else false. Errors while saving are only logged.
	 */
	private void setChannelStreamInfo(String url, String quality) {
		mChannelInfoStream = url;
		mChannelInfoQuality = quality;
		try {
			Log.d("Set stream: " + quality);
			API.getInstance().getSetting().setCurrentQuality(quality.equalsIgnoreCase("high"));
		} catch(Exception ex) {
			Log.d("setCurrentQuality: " + ex.getMessage());
		}
	}
	/**
	 * The delay is in seconds and any pending timeout is removed first so at most one is queued; 0
	 * or less leaves it off, while 600 posts the task 600000 ms ahead.
	 */
	private void startWatchTimeoutTimer(final long delay) {
		stopWatchTimeoutTimer();
		if(delay <= 0) {
			Log.d("VideoHelper: startWatchTimeoutTimer => disabled!");
		} else {
			Log.d("VideoHelper: startWatchTimeoutTimer => " + delay);
			mWatchTimeoutHandler.postDelayed(mWatchTimeoutTask, delay * 1000);
		}
	}
	/**
	 * Removes only the timeout task, whereas resetWatchTimeoutTimer clears every callback and
	 * message on the handler.
	 */
	private void stopWatchTimeoutTimer() {
		mWatchTimeoutHandler.removeCallbacks(mWatchTimeoutTask);
	}

	public void resetWatchTimeoutTimer() {
		mWatchTimeoutHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Retry resends the info request for the current channel id; Close suspends the player, leaves
	 * fullscreen and shows the info panel. The dialog cannot be dismissed without a choice.
	 */
	public void showErrorNoChannelInfoDialog() {
		Log.d("VideoHelper: showErrorNoChannelInfoDialog()");
		try {
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.error)
					.setMessage(R.string.api_error_nochannelinfo_message)
					.setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendChannelInfoRequest(mChannelId);
						}
					})
					.setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mVideoPlayer.baseSuspend();
							mActivity.hidePlayer();
							showPlayerInfo(true);
						}
					})
					.setCancelable(false)
					.show();
		} catch(Exception ex) {Log.d("showErrorNoChannelInfoDialog(): " + ex.getMessage());}
	}
	/**
	 * A null or empty message falls back to the default text. The dialog is stored so
	 * mLocalChannelTask can dismiss it when the delay ends; Cancel removes that pending task and
	 * leaves fullscreen.
	 */
	private void showLocalChannelDialog(final String text) {
		Log.d("VideoHelper: showLocalChannelDialog()");
		String message = text;
		if(message == null || message.length() <= 0) {
			message = mContext.getString(R.string.videoplayer_localchannel_dialog_message);
		}
		try {
			mLocalChannelDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.videoplayer_localchannel_dialog_title)
					.setMessage(message)
					.setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mLocalChannelTimeoutHandler.removeCallbacks(mLocalChannelTask);
							mActivity.hidePlayer();
						}
					})
					.setCancelable(false)
					.show();
		} catch(Exception ex) {Log.d("showLocalChannelDialog(): " + ex.getMessage());}
	}
	/**
	 * Yes marks adult content as confirmed and restarts the channel with mChannelId set to -1, so
	 * start treats it as a new channel; No stops and clears playback and returns to the info
	 * panel.
	 */
	private void showAdultDialog() {
		Log.d("VideoHelper: showAdultDialog()");
		try {
			mLocalChannelDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.videoplayer_adult_dialog_title)
					.setMessage(R.string.videoplayer_adult_dialog_message)
					.setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mIsAdultConfirmed = true;
							int id = mChannelId;
							mChannelId = -1;
							start(id);
						}
					})
					.setNegativeButton(R.string.buttons_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(mVideoPlayer != null) {
								mVideoPlayer.stopPlayback();
							}
							if(getState() == STATE_FULLSCREEN) {
								mActivity.hidePlayer();
							}
							mVideoPlayer.clearVideoSource();
							showPlayerInfo(true);
							getAdsHelper().hide();
						}
					})
					.setCancelable(false)
					.show();
		} catch(Exception ex) {Log.d("showAdultDialog(): " + ex.getMessage());}
	}
	/**
	 * Null or empty messages are ignored. The first error on the channel saved as getChannelPlay
	 * is handled silently by clearing the source and showing the info panel; every other error
	 * gets a dialog whose OK stops playback, leaves fullscreen and hides ads.
	 */
	private void showStreamErrorDialog(final String message) {
		if(message != null && message.length() > 0) {
			if(mErrorDialogCanCancel && mChannelId > 0 && mChannelId == API.getInstance().getSetting().getChannelPlay()) {
				Log.d("Disabled: showStreamErrorDialog()");
				mErrorDialogCanCancel = false;
				mVideoPlayer.clearVideoSource();
				showPlayerInfo(true);
			} else {
				Log.d("VideoHelper: showStreamErrorDialog()");
				try {
					new AlertDialog.Builder(mContext)
						.setTitle(R.string.widget_videoview_error_title)
						.setMessage(message)
						.setNegativeButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(mVideoPlayer != null) {
									mVideoPlayer.stopPlayback();
								}
								if(getState() == STATE_FULLSCREEN) {
									mActivity.hidePlayer();
								}
								mVideoPlayer.clearVideoSource();
								showPlayerInfo(true);
								getAdsHelper().hide();
							}
						})
						.setCancelable(false)
						.show();
				} catch(Exception ex) {Log.d("showStreamErrorDialog(): " + ex.getMessage());}
			}
		}
	}
	/**
	 * Yes switches to the low stream without a start time, showing the player first on screens
	 * that are not big; the controller is set to low before startWatchTimeoutTimer so
	 * getWatchTimeout reads the low stream's value. No opens subscriptions.
	 */
	private void showFreeSdDialog() {
		Log.d("VideoHelper: showFreeSdDialog()");
		try {
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.videoplayer_freesdmode_dialog_title)
					.setMessage(R.string.videoplayer_freesdmode_dialog_message)
					.setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String streamUrl = mChannelInfo.getStreamLow().getUrl();
							if(streamUrl == null) {
								showToast(mContext.getString(R.string.videoplayer_streamlow_notfound));
							} else if(streamUrl != null){
								if(!ScreenHelper.isBig()) {
									mActivity.showPlayer();
								}
								showPlayerInfo(false);
								setChannelStreamInfo(streamUrl, "low");
								mVideoController.setStream(MediaController.STREAM_LOW);
								Channel channel = CalveZoTV.getChannel(mChannelInfo.getId());
								DataSource ds = new DataSource.Builder(Uri.parse(streamUrl))
									.setTitle(channel.getTitle())
									.setCreator(channel.getGroup())
									.setArtUri(Uri.parse(channel.getLogoExtraBig()))
									.setUpnpEnabled(channel.isUpnpEnabled())
									.build();
								mVideoPlayer.setDataSource(ds);
								mVideoPlayer.start();
								startWatchTimeoutTimer(getWatchTimeout());
							}
						}
					})
					.setNegativeButton(R.string.buttons_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mActivity.startActivity(new Intent(mContext, SubscriptionsActivity.class));
						}
					})
					.setCancelable(false)
					.show();
		} catch(Exception ex) {Log.d("showFreeSdDialog(): " + ex.getMessage());}
	}

	/**
	 * Informational only: the channel is not started and the OK button has no callback.
	 */
	private void showParentalControlDialog() {
		Log.d("VideoHelper: showParentalControlDialog");
		try {
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.activity_preferences_parental_control)
				.setMessage(R.string.parental_control_restricted)
				.setPositiveButton(R.string.buttons_ok, null)
				.show();
		} catch(Exception ex) {Log.d("showParentalControlDialog: " + ex.getMessage());}
	}

	/**
	 * Returns true after an internal error toast when channel info or the last recording is
	 * missing, and true after opening the save dialog for a valid recording. An invalid recording
	 * returns false; error codes 3 and 2 each show their own dialog and other codes show nothing.
	 */
	private boolean checkRecordingStatus() {
		if(mChannelInfo == null) {
			showToast(R.string.error_internal);
			return true;
		}
		RecordingRequest recording = mChannelInfo.getLastRecording();
		if(recording == null) {
			showToast(R.string.error_internal);
			return true;
		}
		if(!recording.isValid()) {
			if(recording.getError() == 3) {
				showRecordingErrorDialog(R.string.record_error_past);
			}
			if(recording.getError() == 2) {
				showRecordingErrorDialog(R.string.record_error_small);
			}
			return false;
		}
		showRecordingSaveDialog(recording);
		return true;
	}
	/**
	 * The dialog and its inflated view are built once and reused; both buttons clear the fields
	 * and hide the keyboard, and OK first sends the request with the typed title and description.
	 * If creation fails, the exception from show is caught and logged.
	 */
	private void showRecordingSaveDialog(final RecordingRequest recording) {
		Log.d("VideoHelper: showRecordingSaveDialog");
		if(mSaveRecordingsDialog == null) {
			try {
				final View v = mActivity.getLayoutInflater().inflate(R.layout.recordings_save_dialog, null);
				// Create alert dialog to save recording
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.record_title);
				builder.setView(v);
				builder.setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendRecordingsRequest(
								getRecordingSaveDialogTitle(v),
								getRecordingSaveDialogDescription(v)
								);
						resetRecordingSaveDialog(v);
					}
				});
				builder.setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetRecordingSaveDialog(v);
					}
				});
				mSaveRecordingsDialog = builder.create();
			} catch(Exception ex) {Log.d("showRecordingSaveDialog create: " + ex.getMessage());}
		}
		try {
			mSaveRecordingsDialog.show();
		} catch(Exception ex) {Log.d("showRecordingSaveDialog show: " + ex.getMessage());}
	}
	/**
	 * Clears both fields, moves focus to the title and hides the soft keyboard using the title's
	 * window token.
	 */
	private void resetRecordingSaveDialog(final View v) {
		if(v != null) {
			EditText title = (EditText)v.findViewById(R.id.recordings_save_title_text);
			if(title != null) {
				title.setText("");
				title.requestFocus();
			}
			EditText descr = (EditText)v.findViewById(R.id.recordings_save_description_text);
			if(descr != null) {
				descr.setText("");
			}
			if(title != null) {
				try {
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
				} catch(Exception ex) {Log.d("resetRecordingSaveDialog: " + ex.getMessage());}
			}
		}
	}
	/**
	 * Returns null when the view or field is missing, which sendRecordingsRequest treats as
	 * keeping the existing title.
	 */
	private String getRecordingSaveDialogTitle(final View v) {
		if(v != null) {
			EditText title = (EditText)v.findViewById(R.id.recordings_save_title_text);
			if(title != null) {
				return title.getText().toString();
			}
		}
		return null;
	}
	private String getRecordingSaveDialogDescription(final View v) {
		if(v != null) {
			EditText descr = (EditText)v.findViewById(R.id.recordings_save_description_text);
			if(descr != null) {
				return descr.getText().toString();
			}
		}
		return null;
	}

	/**
	 * Wait just closes the dialog; Cancel re-enables the controller's recording button.
	 */
	private void showRecordingErrorDialog(int message) {
		Log.d("VideoHelper: showRecordingErrorDialog");
		try {
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.record_title)
				.setMessage(message)
				.setPositiveButton(R.string.buttons_wait, null)
				.setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mVideoController != null) {
							mVideoController.setRecordingEnabled(true);
						}
					}
				})
				.show();
		} catch(Exception ex) {Log.d("showRecordingErrorDialog: " + ex.getMessage());}
	}

	/**
	 * Returns true when hidden, and also true when there is no player. In the resize branch the
	 * width is compared with the value of View.GONE, which playerHide writes as the width.
	 */
	public boolean isPlayerHidden() {
		boolean visible = true;
		if(mVideoPlayer != null) {
			if (mIsRealHidePlayer) {
				visible = mVideoPlayer.getVisibility() == View.GONE;
			} else {
				visible = mVideoPlayer.getLayoutParams().width == View.GONE;
			}
		}
		return visible;
	}

	/**
	 * The resize branch sets both dimensions to the numeric value of View.GONE, drops centring and
	 * paints the view black instead of removing it from layout.
	 */
	public void playerHide() {
		if(mVideoPlayer != null) {
			if (mIsRealHidePlayer) { // real hide
				mVideoPlayer.setVisibility(View.GONE);
			} else { // set it small
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoPlayer.getLayoutParams();
				params.width = View.GONE;
				params.height = View.GONE;
				params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				mVideoPlayer.setLayoutParams(params);
				mVideoPlayer.setBackgroundColor(Color.BLACK);
			}
		}
	}

	/**
	 * The resize branch copies the parent's layout width and height, centres the view again and
	 * makes the background transparent.
	 */
	public void playerShow() {
		if(mVideoPlayer != null) {
			if (mIsRealHidePlayer) {
				mVideoPlayer.setVisibility(View.VISIBLE);
			} else {
				RelativeLayout parentLayout = (RelativeLayout) mVideoPlayer.getParent();
				if (parentLayout != null) {
					ViewGroup.LayoutParams parent = parentLayout.getLayoutParams();
					RelativeLayout.LayoutParams me =
						(RelativeLayout.LayoutParams) mVideoPlayer.getLayoutParams();
					me.width = parent.width;
					me.height = parent.height;
					me.addRule(RelativeLayout.CENTER_IN_PARENT);
					mVideoPlayer.setLayoutParams(me);
					mVideoPlayer.setBackgroundColor(0x00000000);
				}
			}
		}
	}

	/**
	 * Only restores visibility; sizes changed by the resize branch of playerHide are left alone.
	 */
	private void showPlayerView() {
		if(mVideoPlayer != null) {
			if(mVideoPlayer.getVisibility() == View.GONE) {
				mVideoPlayer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Passes the volume step to the player's route volume and reports false when there is no
	 * player.
	 */
	public boolean adjustVolume(int direction) {
		return mVideoPlayer != null ? mVideoPlayer.adjustRouteVolume(direction) : false;
	}
}
