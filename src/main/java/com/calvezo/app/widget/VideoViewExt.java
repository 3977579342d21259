/*
 * Hosts video playback on a surface view and drives it through a pluggable media player that a
 * factory builds off the UI thread: a native player for local output, or Chromecast or DLNA
 * players when a remote route is selected. openVideo installs a fresh create listener on the
 * factory and createAsync builds the player on a worker thread. The listener then posts back to
 * the UI handler to attach the media controller and call prepareAsync, and the prepared callbacks
 * start playback. mCurrentState records what the player has reached and mTargetState what callers
 * asked for; start, pause, seek and the surface callbacks consult both. A media router callback
 * swaps the factory when the output route changes, and error paths show dialogs that retry, close
 * or report the channel through listener interfaces.
 */
package com.calvezo.app.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.mediaplayer.AMediaPlayerRemote;
import com.calvezo.app.mediaplayer.DataSource;
import com.calvezo.app.mediaplayer.IMediaPlayer;
import com.calvezo.app.mediaplayer.MediaPlayerChromecast;
import com.calvezo.app.mediaplayer.MediaPlayerDlna;
import com.calvezo.app.mediaplayer.MediaPlayerException;
import com.calvezo.app.mediaplayer.MediaPlayerNative;
import com.calvezo.app.statistics.events.MediaEvent;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.support.Honeycomb;
import com.calvezo.showcaseview.ShowcaseManager;
import com.calvezo.util.GesturePinchListener;
import com.calvezo.util.Log;
import com.calvezo.view.roboto.TextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class VideoViewExt extends SurfaceView implements MediaController.MediaPlayerControl {

	/**
	 * Log tag for the calls that pass one; the single-argument Log calls do not use it.
	 */
	private String TAG = "VideoViewExt";

    /**
     * State the player has actually reached, one of the STATE_ constants. It is volatile because
     * the factory's create() on a worker thread also writes it, as well as the UI thread.
     */
    private volatile int mCurrentState = STATE_IDLE;
	/**
	 * State callers asked for. start and pause set it even when no player is ready, so the
	 * prepared and surface callbacks can start playback later when STATE_PLAYING is pending.
	 */
	private volatile int mTargetState = STATE_IDLE;

    /* holder for the visualized content */
    private SurfaceHolder mSurfaceHolder = null;
	/**
	 * Set by openVideo when local output has no surface yet; surfaceCreated then calls openVideo
	 * instead of only showing the controller. Unselecting a route clears it.
	 */
	private boolean mPlayOnSurfaceCreated = false;
	
	/**
	 * Current player. It is assigned from the factory's worker-thread callback and cleared by
	 * release and stopPlayback, so uses are guarded by a null check or by isInPlaybackState.
	 */
	private volatile IMediaPlayer mMediaPlayer = null;
	/**
	 * Builds players for the current output. setMediaPlayerFactory replaces it on route changes,
	 * and the play-locally dialog sets it to null; in that case openVideo rebuilds it as a native
	 * factory.
	 */
	private volatile AMediaPlayerFactory mMediaPlayerFactory = new NativeMediaPlayerFactory();

    /* video sources */
	private DataSource mDataSource = null;

    /* media controller widget */
	private com.calvezo.app.widget.MediaController.MediaController mMediaController;

    /* indicates the initial media play start point */
	private long mStartTime = 0;
	/**
	 * Wall-clock seconds minus the URI offset, taken at baseSuspend; zero means there is no
	 * pending suspend to resume from.
	 */
	private long mSuspendTime = 0;

    private Context mContext = null;

	/**
	 * Last error dialog, kept so that a repeated error does not stack a second dialog and so that
	 * stopPlayback can dismiss it.
	 */
	private AlertDialog mErrorDialog = null;
	
	/**
	 * Last percent from the buffering listener; openVideo resets it to 0 and getBufferPercentage
	 * reports it.
	 */
	private int mCurrentBufferPercentage;

    /* width measurements */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Surface size from surfaceChanged. It is compared with the video size to decide whether the
	 * surface is ready for a pending start.
	 */
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	/**
	 * Video size kept across player changes so onMeasure can hold the aspect ratio while
	 * mVideoWidth/mVideoHeight are zero. The prepared listener only stores positive sizes here.
	 */
	private int mVideoWidthLast = 0;
	private int mVideoHeightLast = 0;

	/* media player parameters */
	private int mDuration;
	/**
	 * Reported by canPause; the prepared listener sets it to false.
	 */
	private boolean mCanPause;
	/**
	 * In DVR mode pausing keeps the player (suspend) instead of stopping it. The controller's time
	 * bar is enabled, and stopPlayback saves the position into the data source as its start time.
	 */
	private boolean isDvr = false;

	/**
	 * Host callbacks: controller visibility toggles, the close and broken-channel buttons of the
	 * error dialog, and size changes from gestures.
	 */
	private OnMediaControllerClickListener mOnMediaControllerClickListener;
	private OnCloseChannelListener mOnCloseChannelListener;
	private OnBrokenChannelListener mOnBrokenChannelListener;
	private OnChangeSizeListener mOnChangeSizelListener;

	/* buttons & sliders */
	private VolumeIndicator mVolumeIndicator;

    /* GUI handler */
	private Handler mUiHandler = new Handler();

    /* VideoViewExt instance */
	private View mInstanceView;

    /**
     * Non-null while registered with OutputDeviceManager; attachMediaRouterCallback checks it so
     * the callback is added only once per attach.
     */
    private MediaRouter.Callback mMediaRouterCallback;

    /* input listeners */
	MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		// Reads the size from the player rather than from the arguments. Fixing the holder to it
		// makes the surface resize to the video, so surfaceChanged later sees w/h equal to the
		// video size.
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			mVideoWidthLast = mVideoWidth;
			mVideoHeightLast = mVideoHeight;
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			}
		}
	};

	//mirror the same behaviour in case of remote playback
	AMediaPlayerRemote.IOnPreparedListener mOnPreparedListenerRemote = new AMediaPlayerRemote.IOnPreparedListener() {
		@Override
		public void onPrepared(AMediaPlayerRemote mp) {
			onPlayerPrepared();
			// Remote players skip the surface-size check of the native listener, so start is
			// always posted to the UI thread once they are prepared.
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					start();
				}
			});
		}
	};

	/**
	 * Routes remote player errors into onRemotePlayerException, which ignores players already
	 * marked dirty.
	 */
	private AMediaPlayerRemote.IOnErrorListener mOnErrorListenerRemote = new AMediaPlayerRemote.IOnErrorListener() {
		@Override
		public void onError(AMediaPlayerRemote mp, MediaPlayerException ex) {
			onRemotePlayerException(mp, ex);
		}
	};

	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			Log.d("VideoViewExt: onPrepared");
			// onPlayerPrepared sets STATE_PREPARED first, so the start() calls below pass
			// isInPlaybackState.
			onPlayerPrepared();
			
			mCanPause = false;
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();

            if (mVideoWidth > 0 && mVideoHeight > 0) {
                mVideoWidthLast = mVideoWidth;
                mVideoHeightLast = mVideoHeight;
            }

			// With a known size, playback starts here only if the surface already matches;
			// otherwise surfaceChanged starts it after setFixedSize resizes the surface. With a
			// zero size (for example audio only) it starts straight away when the target is
			// PLAYING.
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
					if (mTargetState == STATE_PLAYING) {
						start();
					}
				}
			} else {
				if (mTargetState == STATE_PLAYING) {
					start();
				}
			}
		}
	};
	
	private MediaPlayer.OnCompletionListener mCompletionListener=
	new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Both states become COMPLETED, so surface changes no longer restart playback.
			// isInPlaybackState still holds, so an explicit start() can play again.
			mCurrentState = STATE_PLAYBACK_COMPLETED;
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (mMediaController != null) {
				mMediaController.notifyComplete();
				mMediaController.hide();
			}
		}
	};
	
	private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener =
	new MediaPlayer.OnSeekCompleteListener() {
		// Shows the controller after each seek so the new position is visible.
		public void onSeekComplete(MediaPlayer mp) {
			if (mMediaController != null) {
				if (!mMediaController.isShowing()) {
					mMediaController.show();
				}
			}
		}
	};

	/**
	 * Handles native player errors, and also the create failures that postCreateError posts with
	 * MEDIA_ERROR_UNKNOWN and 0.
	 */
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {

			Log.d(TAG, "Error: " + framework_err + "," + impl_err);
			try {
				Log.d(TAG, "Set current quality to low...");
				// Inverts the stored quality preference before reporting, so a retry uses the
				// other quality. Failures here are only logged.
				API.getInstance().getSetting().setCurrentQuality(!API.getInstance().getSetting().isCurrentQualityHigh());
			} catch (Exception e) {
				Log.d("setCurrentQuality: " + e.getMessage());
			}
			
			// Handle error here.
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			
			if (mMediaController != null) {
				mMediaController.hide();
			}

			// Pop up an error dialog so the user understands what
			// happened.
			int messageId;

			// Without a window token the view is detached and cannot host a dialog, so only the
			// state changes. The unknown-error text is the default; progressive-playback errors
			// get their own message.
			if (getWindowToken() != null) {
				getContext().getResources();
				messageId = R.string.widget_videoview_error_text_unknown;				
				if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
					messageId = R.string.widget_videoview_error_text_invalid_progressive_playback;
				}

				// Only one error dialog is shown at a time; while it is showing, a repeated error
				// keeps the existing one.
				if (mErrorDialog == null || !mErrorDialog.isShowing()) {
					try {
						// The message ends with the support text and both codes. For example, a
						// create failure posted with MEDIA_ERROR_UNKNOWN (1) and 0 ends in "1
						// (0)".
						mErrorDialog = new AlertDialog.Builder(getContext())
								.setTitle(R.string.widget_videoview_error_title)
								.setMessage(
										mContext.getString(messageId)+"\n\n"+
												mContext.getString(R.string.widget_videoview_error_text_suppport)
														+Integer.toString(framework_err)+ " (" + Integer.toString(impl_err) +")")
								.setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										/* retry with a new media player */
										if (mMediaPlayer != null) {
											// Retry reopens only while a player still exists;
											// openVideo releases it and asks the factory for a new
											// one. After stopPlayback has nulled the player, the
											// button just closes the dialog.
											openVideo();
										}
									}
								}).setNegativeButton(R.string.buttons_close,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {

												if (mMediaController != null) {
													mMediaController.hide();
												}

												if (mOnCloseChannelListener != null) {
													// true tells the host that the channel is hidden
													// because of an error.
													mOnCloseChannelListener.onHideChannel(true);
												}
											}
										})
                                .setNeutralButton(R.string.buttons_broken, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mMediaController != null) {
                                            mMediaController.hide();
                                        }

                                        if (mOnBrokenChannelListener != null) {
                                            mOnBrokenChannelListener.onBrokenChannel();
                                        }
                                    }
                                })
								.setCancelable(false)
								.show();
					} catch (Exception e) {
						Log.d(TAG, "onError(): " + e.getMessage());
					}
				}
			}

			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};
	
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
			new MediaPlayer.OnBufferingUpdateListener() {
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					mCurrentBufferPercentage = percent;
				}
	};
	private MediaPlayer.OnInfoListener mInfoUpdateListener =
			new MediaPlayer.OnInfoListener() {

                // While the media-router showcase tutorial is up, buffering events leave the
                // loading indicator alone.
                private ShowcaseManager showcaseManager = ShowcaseManager.getInstance();

				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					boolean isTutorial = showcaseManager.isShowing(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
					if (mMediaController == null || isTutorial) {
						return false;
					}
					// Buffering start and end toggle the controller's loading indicator. Returning
					// false reports the info as not consumed.
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						Log.d("VideoViewExt: buffering start");
						mMediaController.showLoading();
					}
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
						Log.d("VideoViewExt: buffering end");
						mMediaController.hideLoading();
					}
					return false;
				}
	};

	/**
	 * Callbacks for the video rendering at visualized surface
	 **/

	private void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Stores the surface size and starts a pending playback once the surface reaches the video
		// size that the prepared or size listener fixed.
		mSurfaceWidth = w;
		mSurfaceHeight = h;
		boolean isValidState =  (mTargetState == STATE_PLAYING);
		boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);

		if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && isValidState && hasValidSize) {
			start();
		}

		if (mMediaController != null) {
			if (!mMediaController.isShowing() && !mMediaController.isShowingLoading()) {
				// For remote output the controller is shown on a surface change unless it is
				// already visible or loading.
				if (isRemote()) {
					mMediaController.show();
				}
			}
		}
	}

	private void surfaceCreated(SurfaceHolder holder) {
		// The native factory passes this holder to setDisplay, which is why openVideo defers local
		// playback until here.
		mSurfaceHolder = holder;

		if (mPlayOnSurfaceCreated) {
			openVideo();
		} else {
			if (mMediaController != null && !mMediaController.isShowing()) {
				mMediaController.show(0);
			}
		}
	}

	/**
	 * Local playback cannot outlive its surface, so it is stopped; remote playback keeps running.
	 * prepareVideoView then sets a black background because the holder is now null.
	 */
	private void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		if (mMediaController != null) {
			mMediaController.hide();
		}
		if (!isRemote()) {
			stopPlayback();
		}

        prepareVideoView();
	}
	
	private GestureDetector mGestureDetector;
	private GesturePinchListener mScaleDetector;

	/**
	 * Every constructor ends in initVideoView, which wires the surface callback, gestures and the
	 * volume indicator.
	 */
	public VideoViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
	}

	public VideoViewExt(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoViewExt(Context context) {
		super(context);
		initVideoView(context);
	}

	/**
	 * In non-touch (key navigation) mode, gaining focus brings up the controller.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus && !isInTouchMode()) {
			if (mMediaController != null && !mMediaController.isShowing()) {
				mMediaController.show();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Starts from the size the layout allows, with the video size as the default, and shrinks
		// one side to keep the aspect ratio. For example, a 1920x1080 video in 1000x1000 gives
		// 1920*1000 > 1000*1080, so height = 1080*1000/1920 = 562.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidthLast > 0 && mVideoHeightLast > 0) {
            if (mVideoWidthLast * height > width * mVideoHeightLast) {
                // image too tall, correcting
                height = mVideoHeightLast * width / mVideoWidthLast;
            } else if (mVideoWidthLast * height < width * mVideoHeightLast) {
                // image too wide, correcting
                width = mVideoWidthLast * height / mVideoHeightLast;
            }
        }


		// When known, the current size refines the result again; if its ratio matches the last
		// one, neither branch changes anything.
		if (mVideoWidth > 0 && mVideoHeight > 0) {

			if (mVideoWidth * height > width * mVideoHeight) {
				// image too tall, correcting
				height = mVideoHeight * width / mVideoWidth;
			} else if (mVideoWidth * height < width * mVideoHeight) {
				// image too wide, correcting
				width = mVideoWidth * height / mVideoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	private void initVideoView(Context context) {
		mContext = context;

		// Used by the delayed runnable in changeSize to reach the parent view.
		mInstanceView = this;

		mVideoWidth = 0;
		mVideoHeight = 0;

		mVolumeIndicator = new VolumeIndicator(context);
		mVolumeIndicator.addListener(mVolumeIndicatorListener);

		// Surface lifecycle events reach surfaceCreated, surfaceChanged and surfaceDestroyed
		// through mSHCallback.
		getHolder().addCallback(mSHCallback);

		try {
			// The push-buffers type is deprecated on newer platforms; any exception here is only
			// logged.
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} catch (Exception ex) {
			Log.d("Deprecated: " + ex.getMessage());
		}
		setFocusable(true);
		setFocusableInTouchMode(true);


		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
		//set gesture listeners
		mGestureDetector = new GestureDetector(mContext, mGestureListener);
		mScaleDetector = new GesturePinchListener(mScaleListener);
	}

	/**
	 * Replacing the source starts a new open at once, which defers to surfaceCreated if local
	 * output has no surface yet. A media controller must already be set, because the title is
	 * pushed to it.
	 */
	public void setDataSource (DataSource dataSource)
	{
		mDataSource=dataSource;
		openVideo();
		requestLayout();
		invalidate();
		mMediaController.setTitle(dataSource.getTitle());
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	/**
	 * Only forgets the source; an existing player keeps running.
	 */
	public void clearVideoSource() {
		mDataSource = null;
	}

	public Uri getVideoURI() {
		return mDataSource != null ? mDataSource.getUri() : null;
	}


	/**
	 * Enables the controller time bar only in DVR mode; the flag also selects suspend-style
	 * pausing and position saving in stopPlayback.
	 */
	public void setDvrMode(boolean isDvr) {
		this.isDvr = isDvr;
		if (mMediaController != null) {
			mMediaController.setTimebarEnabled(isDvr);
		}
	}

	public boolean isDvr() {
		return isDvr;
	}

	/**
	 * A positive start time together with a stored suspend time makes baseResume shift the URI
	 * offset.
	 */
	public void setStartTime(long startTime)
	{
		this.mStartTime = startTime;
	}

	public long getStartTime()
	{
		return this.mStartTime;
	}

	/**
	 * Tears down in order: the loading indicator and both dialogs first, then a stop statistics
	 * event if the player is playing, then stop and release. Stop and release have separate try
	 * blocks, so a failing stop still releases. States return to IDLE only when a player existed.
	 */
	public void stopPlayback() {

		if (mMediaController != null) {
			/**
			 * Dismiss loading indicator for the media controller
			 */
			mMediaController.hideLoading();
			/**
			 * Dismiss resource loading dialog, if the videoview is destroyed
			 */
			AlertDialog waitingDialog = mMediaController.getLoadingDialog();
			if (waitingDialog != null && waitingDialog.isShowing()) {
				try {
					waitingDialog.dismiss();
				} catch (Exception ex) {
					Log.d("stopPlayback()", ex.getMessage());
				}
			}
		}

		if (mErrorDialog != null && mErrorDialog.isShowing()) {
			try {
				mErrorDialog.dismiss();
			} catch (Exception ex) {
				Log.d("stopPlayback()", ex.getMessage());
			}
		}

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {

                /* notify statistics listeners that media has been stopped */
                EventBus.getDefault().post(new MediaEvent.MediaStop());
            }

			// In DVR mode the position is written into the data source before stopping, so the
			// data source keeps where playback stopped.
			if (isDvr() && mDataSource != null) {
				mDataSource.setStartTime(mMediaPlayer.getCurrentPosition());
			}

			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
				Log.d("stopPlayback() reset/release: " + e.getMessage());
			}
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
				Log.d("stopPlayback() reset/release: " + e.getMessage());
			}
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			mTargetState = STATE_IDLE;
		}
	}

    /**
     * Initialize and asynchronous load the player with current data source stream
     **/
	public void openVideo () {
		
		// Without a source or URI nothing is opened and both states are left unchanged.
		if (mDataSource == null || mDataSource.getUri() == null) {
			return;
		}

        // Local output needs a surface for setDisplay, so opening waits for surfaceCreated; remote
        // output opens without one.
        mPlayOnSurfaceCreated = mSurfaceHolder == null && !isRemote();
        if (mPlayOnSurfaceCreated) return;

		Log.d("VideoViewExt: openVideo");
		// we shouldn't clear the target state, because somebody might have
		// called resume()
		Intent i = new Intent("com.android.music.musicservicecommand");
		// Asks a music player that listens for this command to pause, so its audio does not
		// overlap the video.
		i.putExtra("command", "pause");
		getContext().sendBroadcast(i);

		// Drops any previous player while keeping the target state. Setting the duration to -1
		// makes getDuration query the new player.
		release(false);
		mDuration = -1;
		mCurrentBufferPercentage = 0;
        mCurrentState = STATE_PREPARING;

		// The play-locally dialog nulls the factory; a native factory is rebuilt here.
		if (mMediaPlayerFactory == null) {
			mMediaPlayerFactory = new NativeMediaPlayerFactory();
		}

		// Sources not allowed for sharing go straight into the remote error path while a remote
		// route is selected, which offers to play locally instead.
		if (!mDataSource.isUpnpEnabled() && isRemote()) {
			onRemotePlayerException(null, new MediaPlayerException.SharingIsNotAllowedException("Sharing is not allowed fot this resource!"));
		} else {

			/**
			 * create the MediaPlayer asynchronously
			 */
			mOnCreateListener = new AMediaPlayerFactory.IOnCreateListener() {
				// A listener is outdated once a later openVideo has installed a newer one or the
				// factory was nulled. A player it receives is then released and dropped.
				private boolean isOutdated() {
					if (VideoViewExt.this.mMediaPlayerFactory == null) return true;
					AMediaPlayerFactory.IOnCreateListener listener = VideoViewExt.this.mMediaPlayerFactory.getOnCreateListener();
					return listener != this;
				}

				@Override
				public void onMediaPlayerCreate(IMediaPlayer mediaPlayer) {
					if (isOutdated()) {
						if (mediaPlayer != null) {
							try {
								mediaPlayer.release();
							} catch (Exception e) {
								Log.d("onMediaPlayerCreate(): " + e.getMessage());
							}
						}
						return;
					}

					// Assigned on the worker thread; the rest runs on the UI thread, where the
					// outdated check is repeated because another open may have started in between.
					mMediaPlayer = mediaPlayer;

					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isOutdated()) return;

							if (mMediaPlayer == null) {
								// A null player means create() failed. If create already set
								// STATE_ERROR, the error listener shows its own dialog, so no
								// second one appears here.
								if (mCurrentState != STATE_ERROR) {
									onMediaPlayerCreationError();
								}
							} else {
								/**
								 * prepare media controller before starting playback
								 */
								attachMediaController();

								try {
									// Preparation finishes in a prepared listener, which starts
									// playback because the target state is set to PLAYING just
									// below.
									mMediaPlayer.prepareAsync();
								} catch (Exception ex) {
									onMediaPlayerCreationError();
									return;
								}

								/**
								 * start to play automatically
								 */
								mTargetState = STATE_PLAYING;
							}
						}
					});
				}
			};
			// The listener must be set before createAsync, which reads it when the request starts.
			mMediaPlayerFactory.setOnCreateListener(mOnCreateListener);
			mMediaPlayerFactory.createAsync();
		}

	}

	/**
	 * Latest create listener; the factory holds the same reference, and isOutdated compares
	 * against it.
	 */
	private AMediaPlayerFactory.IOnCreateListener mOnCreateListener;

	/**
	 * Posts to the UI thread because create() runs on the factory's worker thread and the error
	 * listener shows a dialog.
	 */
	private void postCreateError(final MediaPlayer mp) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		});
	}

    /**
     * The dialog's only button fully stops the view and hides the player screen.
     */
    private void onMediaPlayerCreationError() {
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                /**
                 * fully clear the video view
                 */
                mCurrentState = STATE_IDLE;
                mTargetState = STATE_IDLE;
                stopPlayback();

                /**
                 * hide player activity automatically
                 */
                MainActivity.getInstance().hidePlayer();
            }
        };

        new AlertDialog
                .Builder(mContext)
                .setTitle(R.string.error)
                .setMessage(R.string.videoplayer_failed_to_start)
                .setPositiveButton(R.string.buttons_ok, onOk)
                .create()
                .show();
    }

    /**
     * Players already marked dirty are skipped. The posted action marks the player dirty, so
     * reports arriving after it has run are ignored; a null player is always handled.
     */
    private void onRemoteDeviceLost(final IMediaPlayer mp) {
        if (mp == null || !mp.isDirty()) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    if (mp != null) {
                        mp.setDirty(true);
                    }

                    stopPlayback();
                    prepareVideoView();
                    MainActivity.getInstance().hidePlayer();

                    if (mMediaController != null && mMediaController.isShowing()) {
                        mMediaController.hide();
                    }

                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.upnp_video_sharing)
                            .setMessage(R.string.upnp_video_connection_lost)
                            .setPositiveButton(R.string.buttons_ok, null)
                            .create()
                            .show();
                }
            };
            mUiHandler.post(action);
        }
    }

    /**
     * Uses the same dirty guard as onRemoteDeviceLost. The dialog explains the failure and offers
     * to play on this device.
     */
    private void onRemoteDevicePlaybackFailed(final IMediaPlayer mp, final MediaPlayerException ex) {
        if (mp == null || !mp.isDirty()) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    if (mp != null) {
                        mp.setDirty(true);
                    }

                    stopPlayback();

                    if (mMediaController != null && mMediaController.isShowing()) {
                        mMediaController.hide();
                    }

                    String message = "";
                    StringBuilder builder = new StringBuilder();

                    // Any exception other than unsupported-resource is shown as
                    // sharing-not-allowed, including the sharing exception raised by openVideo.
                    // Unsupported resources get the generic unknown-error text.
                    if (!(ex instanceof MediaPlayerException.UnsupportedResourceException)) {
                        builder.append(mContext.getString(R.string.upnp_video_sharing_is_not_allowed));
                    } else {
                        builder.append(mContext.getString(R.string.widget_videoview_error_text_unknown));
                    }
                    builder.append("\n\n" + mContext.getString(R.string.upnp_video_question_play_locally));
                    message = builder.toString();

                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.upnp_video_sharing)
                            .setMessage(message)
                            .setPositiveButton(R.string.buttons_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
                                    if (!outputDeviceManager.isConnected()) {
                                        outputDeviceManager.connect(mContext);
                                    }
                                    // Nulling the factory makes openVideo build a native one, and
                                    // selecting the default route moves output back to the device.
                                    mMediaPlayerFactory = null;
                                    MediaRouter mediaRouter = outputDeviceManager.getMediaRouter();
                                    mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                                    // Posted: the router tells OutputDeviceManager of the new route
                                    // later on this looper; before that openVideo still sees the TV.
                                    mUiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openVideo();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.getInstance().hidePlayer();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }
            };
            mUiHandler.post(action);
        }
    }

	/**
	 * A dirty player's failure was already handled. Errors only act while a remote route is
	 * selected, and connection loss is handled apart from other failures.
	 */
	private void onRemotePlayerException(IMediaPlayer mp, MediaPlayerException ex) {
		if (mp != null && mp.isDirty()) {
			return;
		}
		if (isRemote()) {
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			if (ex instanceof MediaPlayerException.ConnectionLostException) {
				onRemoteDeviceLost(mp);
			} else {
				onRemoteDevicePlaybackFailed(mp, ex);
			}
		}
	}

	/**
	 * Hides the old controller before replacing it. Attaching only completes if a player already
	 * exists; otherwise the create callback attaches later.
	 */
	public void setMediaController(com.calvezo.app.widget.MediaController.MediaController controller) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		/**
		 * Handle the output media player change properly
		 */
		mMediaController = controller;
		attachMediaController();
	}

	/**
	 * Anchors the controller to the parent when that is a View. It stays disabled until the player
	 * is in playback state and shows loading until the poll in onPlayerPrepared clears it.
	 */
	private void attachMediaController() {
		if (mMediaPlayer != null && mMediaController != null) {
			mMediaController.setMediaPlayer(this);
			View anchorView = this.getParent() instanceof View ? (View)this.getParent() : this;
			mMediaController.setAnchorView(anchorView);
			mMediaController.setEnabled(isInPlaybackState());

			/**
			 * show loading indicator until everything is created and prepared
			 */
			mMediaController.showLoading();
		}
	}

	/**
	 * Marks the player PREPARED, then polls once a second on the UI thread while loading is shown,
	 * until playback runs. Remote output then shows the full controls and local output just hides
	 * loading; the poll stops once loading is no longer shown.
	 */
	private void onPlayerPrepared() {
		mCurrentState = STATE_PREPARED;
		Runnable changeLoadingState = new Runnable() {
			@Override
			public void run() {
				if (mMediaController != null) {
					mMediaController.setEnabled(true);
					if (mMediaController.isShowingLoading()) {
						/**
						 * Some target devices are very slow to start playback
						 * and properly to report the actual progress. So we
						 * check repeatedly until the user can interact with
						 * the player.
						 */
						if (isPlaying() || (isDvr() && isPlaying() && mMediaPlayer.getCurrentPosition() > 0)) {
							if (isRemote()) {
								mMediaController.show();
							} else {
								mMediaController.hideLoading();
							}
						} else {
							mUiHandler.postDelayed(this, 1000);
						}
					}
				}
			}
		};
		mUiHandler.post(changeLoadingState);
	}

	public void setOnBrokenChannelListener(
			OnBrokenChannelListener onBrokenChannelListener) {
		mOnBrokenChannelListener = onBrokenChannelListener;
	}

	public void setOnCloseChannelListener(
			OnCloseChannelListener onCloseChannelListener) {
		mOnCloseChannelListener = onCloseChannelListener;
	}

	public void setOnChangeSizeListener(OnChangeSizeListener onChangeSizeListener) {
		mOnChangeSizelListener = onChangeSizeListener;
	}

	public OnCloseChannelListener getOnCloseChannelListener() {
		return mOnCloseChannelListener;
	}

	/**
	 * Keeps the controller window laid out against the view on each redraw while controls or
	 * loading are visible.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mMediaController != null && (mMediaController.isShowing() || mMediaController.isShowingLoading())) {
			mMediaController.invalidateWindowLayout();
		}
	}

	/*
	 * release the media player in any state
	 */
	private void release(boolean cleartargetstate) {
		// reset and release share one try block; if either fails, the player is still dropped. The
		// target state is cleared only on request, which openVideo does not make.
		if (mMediaPlayer != null) {
			try {

                mMediaPlayer.reset();
                mMediaPlayer.release();

            } catch (Exception e) {
                Log.d("release(): " + e.getMessage());
            }
            mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			if (cleartargetstate) {
				mTargetState = STATE_IDLE;
			}
		}
	}

    /**
     * input listeners
     */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A pinch-detection error is logged so the tap detector still gets the event. Always
		// returning true keeps the rest of the gesture coming to this view.
		try {
			mScaleDetector.onTouchEvent(event);
		} catch (Exception ex) {
			Log.d(TAG, "Error: " + ex.getMessage());
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Showing or loading both count as active; keys then go to the controller.
	 */
	private boolean isMediaControllerActivated() {
		return mMediaController != null && (mMediaController.isShowing() || mMediaController.isShowingLoading());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (isMediaControllerActivated()) {
			result = mMediaController.dispatchKeyEvent(event);
		} else {
			// These system keys are never treated as player commands.
			boolean isKeyDownKnown = !(keyCode == KeyEvent.KEYCODE_BACK ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
					keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode == KeyEvent.KEYCODE_MENU ||
					keyCode == KeyEvent.KEYCODE_CALL ||
					keyCode == KeyEvent.KEYCODE_SEARCH ||
					keyCode == KeyEvent.KEYCODE_ENDCALL);

			// Player keys act only once playback is possible and a controller exists. Play/pause
			// toggles playback and returns at once; stop pauses a playing stream; any other
			// accepted key toggles controller visibility.
			if (isInPlaybackState() && isKeyDownKnown && mMediaController != null) {
				try {
					if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
							keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
						if (mMediaPlayer.isPlaying()) {
							pause();
							mMediaController.show();
						} else {
							start();
							mMediaController.hide();
						}
						return result;
					} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP &&
							mMediaPlayer.isPlaying()) {
						pause();
						mMediaController.show();
					} else {
						toggleMediaControlsVisiblity();
					}
				} catch (Exception ex) {
					Log.d("VideoViewExt onKeyDown: " + ex.getMessage());
				}
			}

			// Volume keys change the output route volume instead of reaching the framework; other
			// keys fall through to the default view handling.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				adjustRouteVolume((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? 1 : -1);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}

		return result;
	}

	/**
	 * Tells the click listener the new visibility: true when shown, false when hidden.
	 */
	private void toggleMediaControlsVisiblity() {
		if (mMediaController.isShowing()) {
			mMediaController.hide();
			if (mOnMediaControllerClickListener != null) {
				mOnMediaControllerClickListener.onClick(false);
			}
		} else {
			mMediaController.show();
			if (mOnMediaControllerClickListener != null) {
				mOnMediaControllerClickListener.onClick(true);
			}
		}
	}

	/**
	 * Before the player is ready this only records the target, and the prepared or surface
	 * callbacks call start again. Once ready, the state becomes PLAYING even if the player's start
	 * throws.
	 */
	public void start() {
		if (isInPlaybackState()) {
			try {
				mMediaPlayer.start();
				// Refreshes the cast panel and background now that playback runs.
				prepareVideoView();

                /* notify statistics listeners that media has been started */
                EventBus.getDefault().post(new MediaEvent.MediaStart());

            } catch (Exception ex) {
                Log.d("start(): " + ex.getMessage());
			}
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}
	
	/**
	 * Pauses and posts a stop event only when the player is playing; the target becomes PAUSED in
	 * every case.
	 */
	public void pause() {
		if (isInPlaybackState()) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mCurrentState = STATE_PAUSED;
					/* notify statistics listeners that media has been paused */
					EventBus.getDefault().post(new MediaEvent.MediaStop());
				}
			} catch (Exception ex) {
				Log.d("pause(): " + ex.getMessage());
			}
		}
		mTargetState = STATE_PAUSED;
	}
	
	/**
	 * Reads the numeric "offset" query parameter of the current URI; a missing, empty or
	 * non-numeric value gives 0.
	 */
	private long getSeekOffset() {
		long r = 0;
		String offs = null;
		try {
			if (mDataSource != null && mDataSource.getUri() != null)
				offs = mDataSource.getUri().getQueryParameter("offset");
		} catch (Exception ex) {}
		if (offs != null && offs.length() > 0) {
			try {
				r = Long.parseLong(offs);
			} catch (Exception ex) {}
		}
		return r;
	}
	
	/**
	 * Strips any "&offset=N" and appends the new value, then rebuilds the data source with the
	 * same title, creator, genre, art and sharing flag. For example, "...&offset=30" with 130
	 * becomes "...&offset=130".
	 */
	private void setSeekOffset(long offs) {
		if (mDataSource != null) {
			final String uri =
				mDataSource.getUri().toString().replaceAll("&offset=[0-9]+", "") +
				"&offset=" + offs;
			final Uri updated = Uri.parse(uri);
			mDataSource = new DataSource.Builder(updated).
					setTitle(mDataSource.getTitle()).
					setCreator(mDataSource.getCreator()).
					setGenre(mDataSource.getGenre()).
					setArtUri(mDataSource.getArtUri()).
					setUpnpEnabled(mDataSource.isUpnpEnabled()).build();
		}
	}
	
	/**
	 * Non-DVR pause: the stream is stopped rather than paused. For example, at 1000000 s with
	 * offset 30, mSuspendTime becomes 999970.
	 */
	public void baseSuspend() {
		if (isInPlaybackState()) {
			stopPlayback();
		}
		
		long playPos = getSeekOffset();
		mSuspendTime = (System.currentTimeMillis() / 1000) - playPos;
	}

	/**
	 * After an error nothing reopens. With a start time and a suspend time, the new offset is the
	 * seconds since the stored reference: resuming at 1000100 with 999970 stored gives 130.
	 */
	public void baseResume () {

		if (mCurrentState != STATE_ERROR) {
			if (mStartTime > 0 && mSuspendTime > 0) {
				long seekoffs = (System.currentTimeMillis() / 1000) - mSuspendTime;
				Log.d("SEEK PAUSE OFFSET: " + seekoffs);
				setSeekOffset(seekoffs);
				mSuspendTime = 0;
			}
			openVideo();
			// start sets PLAYING as the target, so the new player starts once it is prepared.
			start();
		}

	}
	
	/**
	 * States from which start alone continues playback without reopening the stream.
	 */
	public boolean canPlay() {
		return mCurrentState == STATE_PREPARED || mCurrentState == STATE_PAUSED || mCurrentState == STATE_SUSPEND;
	}

	public int getCurrentState() {
		return mCurrentState;
	}

	/**
	 * DVR pause keeps the player. With the target set to RESUME, the prepared and surface
	 * callbacks do not autostart.
	 */
	public void suspend() {
		if (isInPlaybackState()) {
			mCurrentState = STATE_SUSPEND;
			mTargetState = STATE_RESUME;
			mMediaPlayer.pause();
			/* notify statistics listeners that media has been paused */
			EventBus.getDefault().post(new MediaEvent.MediaStop());
		}
	}

	/**
	 * Needs only a non-null player; STATE_RESUME still counts as a playback state for
	 * isInPlaybackState.
	 */
	public void resume() {
		if (mMediaPlayer != null) {
			mCurrentState = STATE_RESUME;
			mTargetState = STATE_RESUME;
			mMediaPlayer.start();
		}
	}

	/**
	 * Shows the controls, then pauses or resumes by mode: DVR suspends the player, other modes
	 * stop it and later reopen with a shifted offset. The play/pause button is refreshed
	 * afterwards.
	 */
	public void togglePlayPause() {
		if (mMediaController != null && !mMediaController.isShowing()) {
			mMediaController.show();
		}

		if (isDvr()) {
			doDvrPauseResume();
		} else {
			doPauseResume();
		}
		if (mMediaController != null) {
			mMediaController.updatePausePlay();
		}
	}

	/**
	 * Playing: stop and remember the time. Prepared, paused or suspended: start. Any other state,
	 * such as idle or completed, reopens through baseResume.
	 */
	private void doPauseResume() {
		if (isPlaying()) {
			baseSuspend();
		} else if (canPlay()) {
			start();
		} else {
			baseResume();
		}
	}

	private void doDvrPauseResume() {
		if (isPlaying()) {
			suspend();
		} else if (canPlay()) {
			start();
		} else {
			baseResume();
		}
	}

	// cache duration as mDuration for faster access
	public int getDuration() {
        // A cached positive duration is returned directly; zero or negative results are queried
        // again next time. Outside playback state, -1 is cached and returned.
        if (isInPlaybackState()) {
			if (mDuration > 0) {
				return mDuration;
			}
			try {
                mDuration = mMediaPlayer.getDuration();                
            } catch (Exception e) {
                Log.d("getDuration(): " +e.getMessage());
                mDuration = -1;
            }
            return mDuration;
        }
        mDuration = -1;
        return mDuration;
    }

	/**
	 * Returns 0 when not in playback state or when the player throws.
	 */
	public int getCurrentPosition() {

		if (isInPlaybackState()) {
            try {                
                return mMediaPlayer.getCurrentPosition();
            } catch (Exception ex) {
                Log.d("getCurrentPosition(): " + ex.getMessage());
            }
        }
		return 0;
	}

	/**
	 * Outside playback state, seeks are ignored.
	 */
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			try {
				mMediaPlayer.seekTo(msec);
			} catch (Exception e) {
				Log.d("seekTo: " + e.getMessage());
			}
        }
	}

	/**
	 * An exception from the player counts as not playing.
	 */
	public boolean isPlaying() {
		try {
			return isInPlaybackState() && mMediaPlayer.isPlaying();
		} catch (Exception ex) {
			Log.d("isPlaying(): " + ex.getMessage());
		}

		return false;
	}

	/**
	 * Remote means the route selected in OutputDeviceManager plays remotely; with no selected
	 * route, output is local.
	 */
	public boolean isRemote() {
		OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
		MediaRouter.RouteInfo selectedRoute = outputDeviceManager.getSelectedRoute();
		return selectedRoute != null && selectedRoute.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
	}

	public int getBufferPercentage() {
		return mCurrentBufferPercentage;
	}

	/**
	 * True when a player exists and has got past preparing without error: PREPARED, PLAYING,
	 * PAUSED, COMPLETED, SUSPEND and RESUME all qualify.
	 */
	private boolean isInPlaybackState() {
		return (mMediaPlayer != null &&
				mCurrentState != STATE_ERROR &&
				mCurrentState != STATE_IDLE &&
				mCurrentState != STATE_PREPARING);
	}

    /**
     * Only the native player has an audio session; other players report 0.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int getAudioSessionId() {
        int result = 0;
        if (mMediaPlayer != null && mMediaPlayer instanceof MediaPlayerNative) {
            result = ((MediaPlayerNative) mMediaPlayer).getAudioSessionId();
        }
        return result;
    }

	public boolean canPause() {
		return mCanPause;
	}

	/**
	 * The controller is told that seeking is unavailable in both directions.
	 */
	public boolean canSeekBackward() {
		return false;
	}

	public boolean canSeekForward() {
		return false;
	}

	/**
	 * Moves the route volume one step up (+1) or down (-1). The indicator appears only for remote
	 * routes, and the key is always reported as handled.
	 */
	public boolean adjustRouteVolume (int direction) {
		OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();

		int volume = outputDeviceManager.adjustVolume(direction);
		if (isRemote()) {
			showVolumeIndicator(volume);
		}
		return true;
	}


	/**
	 * Shows the volume on a 0 to 100 scale.
	 */
	private void showVolumeIndicator (int volume) {
		mVolumeIndicator.setMax(100);
		mVolumeIndicator.setProgress(volume);
		mVolumeIndicator.show();
	}

	/**
	 * In fullscreen, shows the status bar again on the parent view after a 10 ms delay. The size
	 * listener is called in every case.
	 */
	public void changeSize(final boolean isFullscreenEnabled) {
		if (mMediaController != null && mMediaController.isFullscreen()) {
			/** In case of fullscreen enabled */
			this.mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					//get the parent view to invalidate more elements on video view
					View fullScreenView = null;
					if(mInstanceView.getParent() instanceof View) {
						fullScreenView = (View)mInstanceView.getParent();
					} else {
						fullScreenView = mInstanceView;
					}
					//always show status bar on changeSize events
					if (fullScreenView != null) {
						Honeycomb.showStatusBar(fullScreenView);
					}
				}
			}, 10);
		}
		if (mOnChangeSizelListener != null) {
			mOnChangeSizelListener.onChangeSizeChannel(isFullscreenEnabled);
		}
	}


	public void hideAllControls() {
		if (mMediaController != null) {
			Log.d("VideoViewExt: hideAllControls");
			if (mMediaController.isShowing()) {
				mMediaController.hide();
			}
		}
	}

	/**
	 * Callbacks definitions.
	 **/

	public interface OnBrokenChannelListener {
		public void onBrokenChannel();
	}

	/**
	 * Only onHideChannel is called by this view, from the error dialog's close button.
	 */
	public interface OnCloseChannelListener {
		public void onHideChannel(boolean isError);

		public void onCloseChannel(boolean isPressedExitButton);
	}

	public interface OnChangeSizeListener {
		public void onChangeSizeChannel(boolean isFullscreen);
	}

	public interface OnMediaControllerClickListener {
		public void onClick(boolean isShown);
	}

	public void setOnMediaControllerClickListener(OnMediaControllerClickListener onMediaControllerClickListener) {
		mOnMediaControllerClickListener = onMediaControllerClickListener;
	}

	/**
	 * Forwards surface events to the private handlers of the view.
	 */
	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			VideoViewExt.this.surfaceChanged(holder, format, w, h);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			VideoViewExt.this.surfaceCreated(holder);
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			VideoViewExt.this.surfaceDestroyed(holder);
		}
	};

	/**
	 * media controller events handling
	 */

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		// A confirmed single tap (one that is not part of a double tap) toggles the controls.
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (mMediaController != null) {
				toggleMediaControlsVisiblity();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Ignored while loading is shown; otherwise it requests fullscreen through changeSize.
			if (mMediaController != null && !mMediaController.isShowingLoading()) {
				changeSize(true);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {}
	};

	private GesturePinchListener.OnGesturePinchListener mScaleListener = new GesturePinchListener.OnGesturePinchListener() {
		@Override
		public void onOpen() {
			onChanged(true);
		}

		@Override
		public void onClose() {

			onChanged(false);
		}

		// Pinch open passes true and pinch close passes false to changeSize; both are ignored
		// while loading is shown.
		private void onChanged (boolean isZoomInAction) {
			if (mMediaController != null && !mMediaController.isShowingLoading()) {
				changeSize(isZoomInAction);
			}
		}
	};

	/**
	 * Only user drags set the route volume, so setProgress from showVolumeIndicator does not feed
	 * back into the router.
	 */
	private final VolumeIndicator.OnVolumeIndicatorChangeListener mVolumeIndicatorListener = new VolumeIndicator.OnVolumeIndicatorChangeListener() {

		@Override
		public void onProgressChanged(VolumeIndicator seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
				outputDeviceManager.setVolume(progress);
			}
		}
	};


	/**
	 * Values are only compared for equality; canPlay and isInPlaybackState group them.
	 */
	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;
	public static final int STATE_SUSPEND = 6;
	public static final int STATE_RESUME = 7;

	/**
	 * The factories are inner classes, so their constructor takes the enclosing VideoViewExt.
	 * Reflection failures are printed and the old factory is kept. Both states reset to IDLE, so
	 * no earlier target autostarts the next player.
	 */
	public void setMediaPlayerFactory(Class<? extends AMediaPlayerFactory> cls) {
		try {
			mMediaPlayerFactory = cls.getDeclaredConstructor(VideoViewExt.class).newInstance(this);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}

	/**
	 * Switches the parent between the cast panel and the video: remote output shows the panel on
	 * top with the route name, and local output hides it and brings the video forward. The
	 * background is black without a surface and transparent with one. The parent must be a
	 * FrameLayout, and nothing changes when the cast panel is absent.
	 */
	private void prepareVideoView() {
		/* set play info for TV cast, if needed */
		FrameLayout mParentView = (FrameLayout)this.getParent();
		if (mParentView != null) {
			TextView textView = (TextView) mParentView.findViewById(R.id.videoplayer_upnp_device);
			FrameLayout upnpRequestFocusView = (FrameLayout) mParentView.findViewById(R.id.videoplayer_videoview_upnp);
			if (upnpRequestFocusView != null) {
				if (isRemote()) {
					upnpRequestFocusView.setVisibility(VISIBLE);
					OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
					MediaRouter.RouteInfo selectedRoute = outputDeviceManager.getSelectedRoute();
					if (selectedRoute != null) {
						textView.setText(Html.fromHtml(mContext.getResources().getString(R.string.playing_on_tv, selectedRoute.getName())));
					}
					upnpRequestFocusView.bringToFront();
				} else {
					upnpRequestFocusView.setVisibility(GONE);
					bringToFront();
				}

				if (mSurfaceHolder == null) {
					setBackgroundColor(Color.BLACK);
				} else {
					setBackgroundColor(Color.TRANSPARENT);
				}

				mParentView.requestLayout();
				mParentView.invalidate();
				if (mMediaController != null) {
					mMediaController.setForceShow(isRemote());
				}
			}
		}
	}

    /**
     * Demultiplex the media player creation methods based on the specific
     * factory class.
     */
    public abstract static class AMediaPlayerFactory {

        /**
         * Volatile because the worker thread reads it through isOutdated while openVideo on the UI
         * thread may replace it.
         */
        private volatile IOnCreateListener onCreateListener;

        /**
         * Each call starts a new thread. Earlier requests are not cancelled; their results are
         * only filtered by the listener's outdated check.
         */
        public void createAsync() {
            final IOnCreateListener listener = getOnCreateListener();
            Runnable createRunnable = new Runnable() {
                @Override
                public void run() {
                    IMediaPlayer mp = AMediaPlayerFactory.this.create();
                    // The listener is read when the request starts, not after create() returns.
                    // A listener swapped in meanwhile therefore never receives this player; the
                    // original listener's outdated check rejects it.
                    if (listener != null) {
                        listener.onMediaPlayerCreate(mp);
                    }
                }
            };
            Thread factoryThread = new Thread(createRunnable);
            factoryThread.start();
        }

        /**
         * The way in which to create the specific player implementation.
         * This method is called in the context of a worker thread to avoid
         * blocking the main UI thread.
         */
        public abstract IMediaPlayer create();

        public static interface IOnCreateListener {
            public void onMediaPlayerCreate(IMediaPlayer mediaPlayer);
        }

        public IOnCreateListener getOnCreateListener() {
            return onCreateListener;
        }

        public void setOnCreateListener(IOnCreateListener onCreateListener) {
            this.onCreateListener = onCreateListener;
        }
    }

	/**
	 * Native implementation of the media player.
	 **/
	public class NativeMediaPlayerFactory extends AMediaPlayerFactory {
		/**
		 * Runs on the factory thread. Callbacks are wired before the data source is set. IO and
		 * argument errors mark ERROR and post the error dialog, while an illegal state only logs;
		 * all three return null.
		 */
		@Override
		public IMediaPlayer create() {
			IMediaPlayer result = null;
			Uri dataSourceUri = (mDataSource != null) ? mDataSource.getUri() : null;
			MediaPlayerNative mp = new MediaPlayerNative();
			try {
				mp.setOnPreparedListener(mPreparedListener);
				mp.setOnVideoSizeChangedListener(mSizeChangedListener);
				mp.setOnCompletionListener(mCompletionListener);
				mp.setOnErrorListener(mErrorListener);
				mp.setOnBufferingUpdateListener(mBufferingUpdateListener);
				mp.setOnSeekCompleteListener(mSeekCompleteListener);
				mp.setOnInfoListener(mInfoUpdateListener);
				mp.setDataSource(mDataSource);
				// Needs the surface holder, which openVideo waits for on local output.
				mp.setDisplay(mSurfaceHolder);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setScreenOnWhilePlaying(true);
				result = mp;
			} catch (IOException ex) {
				Log.w(TAG, "Unable to open content: " + dataSourceUri, ex);
				mCurrentState = STATE_ERROR;
				mTargetState = STATE_ERROR;
				postCreateError(mp);
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "Unable to open content: " + dataSourceUri, ex);
				mCurrentState = STATE_ERROR;
				mTargetState = STATE_ERROR;
				postCreateError(mp);
			} catch (IllegalStateException ex) {
				Log.w(TAG, "Unable prepare: " + dataSourceUri, ex);
			}
			return result;
		}
	}

	/**
	 * ChromeCast implementation of the media player.
	 **/
	public class ChromecastPlayerFactory extends AMediaPlayerFactory {

		/**
		 * Remote players use only the prepared and error listeners. An IO failure returns null
		 * with the state still PREPARING, so the create callback shows the start-failure dialog.
		 */
		@Override
		public IMediaPlayer create() {
			IMediaPlayer result = null;
			MediaPlayerChromecast mp = new MediaPlayerChromecast(mContext);
			mp.setOnPreparedListener(mOnPreparedListenerRemote);
			mp.setOnErrorListener(mOnErrorListenerRemote);
			try {
				mp.setDataSource(mDataSource);
				result = mp;
			} catch (IOException ex) {
				//do nothing
			}
			return result;
		}
	}

	/**
	 * DLNA implementation of the media player.
	 **/
	public class DlnaMediaPlayerFactory extends AMediaPlayerFactory {

		/**
		 * Same flow as the Chromecast factory, but the DLNA player is built on the application
		 * instance.
		 */
		@Override
		public IMediaPlayer create() {
			IMediaPlayer result = null;
			MediaPlayerDlna mp = new MediaPlayerDlna(CalveZoTV.getInstance());
			mp.setOnPreparedListener(mOnPreparedListenerRemote);
			mp.setOnErrorListener(mOnErrorListenerRemote);
			try {
				mp.setDataSource(mDataSource);
				result = mp;
			} catch (IOException ex) {
				//do nothing
			}
			return result;
		}
	}

    /**
     * Connects the output manager if needed and registers one route callback; while attached,
     * repeated calls do nothing.
     */
    public void attachMediaRouterCallback() {
        if (mMediaRouterCallback == null) {
            OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
            if (!outputDeviceManager.isConnected()) {
                outputDeviceManager.connect(CalveZoTV.getInstance());
            }
            mMediaRouterCallback = new DeviceTrackingMediaRouterCallback();
            outputDeviceManager.addCallback(mMediaRouterCallback);
            Log.d(TAG, ">>> Video view media router callback has been attached.");
        }
    }

    /**
     * Unregisters and forgets the callback so that a later attach registers it again.
     */
    public void detachMediaRouterCallback() {
        OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
        if (!outputDeviceManager.isConnected()) {
            outputDeviceManager.connect(CalveZoTV.getInstance());
        }
        outputDeviceManager.removeCallback(mMediaRouterCallback);
        mMediaRouterCallback = null;
        Log.d(TAG, "<<< Video view media router callback has been detached.");
    }

    /**
     * Media router callback implementation.
     **/
    private class DeviceTrackingMediaRouterCallback extends MediaRouter.Callback {
        /**
         * The router button is visible only while at least one remote route exists.
         */
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mMediaController != null) {
                boolean isRemoteAvailable = OutputDeviceManager.getInstance().getRemoteRoutes().size() > 0;
                mMediaController.setMediaRouterButtonVisibility(isRemoteAvailable);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mMediaController != null) {
                boolean isRemoteAvailable = OutputDeviceManager.getInstance().getRemoteRoutes().size() > 0;
                mMediaController.setMediaRouterButtonVisibility(isRemoteAvailable);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            changePlayerOutput();
        }

        /**
         * Cleared after changePlayerOutput, so a later surfaceCreated does not open the video by
         * itself.
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            changePlayerOutput();
            mPlayOnSurfaceCreated = false;
        }

        /**
         * Switching output stops a playing stream, installs the factory for the new route and
         * refreshes the cast panel. It reopens only if the stream was playing and the screen is
         * on.
         */
        private void changePlayerOutput() {
            //stop current playback if exists
            boolean isPlaying = isPlaying();
            if (isPlaying) {
                stopPlayback();
            }

            setMediaPlayerFactory(OutputDeviceManager.getInstance().getMediaPlayerFactory());
            prepareVideoView();

            boolean isScreenOn = CalveZoTV.getInstance().getScreenStateReceiver().isOn();
            //start video or show controls in remote contexts
            if (isPlaying && isScreenOn) {
                openVideo();
            }
        }
    }

}
