/*
 * Provides an on-screen playback control overlay for a VideoViewExt. It inflates a ViewFlipper
 * with a controls layer and a loading layer, and adds it to the WindowManager as a floating panel
 * the same size and position as an anchor view. show() picks a layer, adds the window if it is not
 * already showing, refreshes the buttons, title and stream toggle, and starts a once-per-second
 * notifier that updates the time bar and the play/pause icon. It also schedules a FADE_OUT message
 * on mHandler that later calls hide(), which removes the window and stops the notifier. Button
 * clicks, touch gestures and key events are routed back to the player (play/pause, seek,
 * changeSize) and to the recording and stream listeners. setAnchorView must be called before the
 * window can appear, and setMediaPlayer before any controls refresh.
 */
package com.calvezo.app.widget.MediaController;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.MediaRouteButton;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.espian.showcaseview.view.ShowcaseOptions;
import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.support.Honeycomb;
import com.calvezo.app.widget.VideoViewExt;
import com.calvezo.oneshot.OneShotExecutor;
import com.calvezo.showcaseview.ShowcaseManager;
import com.calvezo.util.GesturePinchListener;
import com.calvezo.util.Log;
import com.calvezo.view.QualitySwitcher;
import com.calvezo.view.TimeBar;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class MediaController extends FrameLayout {
    /**
     * Default auto-hide delay in milliseconds (10 s), used by show() with no argument and by the
     * showcase path in setMediaRouterButtonVisibility.
     */
    private static final int sDefaultTimeout = 10000;
    /**
     * The same message code is used by two separate handlers: mHandler treats it as the auto-hide
     * trigger, and MediaPlayerStateNotifier uses it as its refresh tick. Each handler has its own
     * queue, so removing it on one does not touch the other.
     */
    private static final int FADE_OUT = 1;

    /**
     * Mirrors QualitySwitcher's levels so the quality passed to onChangeQuality can be stored in
     * mStream directly.
     */
    public static final int STREAM_LOW  = QualitySwitcher.LOW;
    public static final int STREAM_HIGH = QualitySwitcher.HIGH;
    
    /**
     * While the controller is showing, repeatedly refreshes the time bar and the play/pause icon.
     * It holds only weak references, so a pending delayed tick does not keep the player or the
     * controller reachable.
     */
    private static class MediaPlayerStateNotifier extends Handler {

        // Weak references to the player and the controller.
        private WeakReference<VideoViewExt> playerViewReference;
        private WeakReference<MediaController> mediaControllerReference;

        public MediaPlayerStateNotifier(VideoViewExt videoView, MediaController mediaController) {
            playerViewReference = new WeakReference<VideoViewExt>(videoView);
            mediaControllerReference = new WeakReference<MediaController> (mediaController);
        }

        /**
         * Starts the loop only if both referents still exist. Removing queued ticks first keeps a
         * single loop running, because every show() calls this again.
         */
        public void startNotifying(){
            if (playerViewReference.get() != null && mediaControllerReference.get() != null) {
                removeMessages(FADE_OUT); // To prevent ongoing notifications
                sendEmptyMessage(FADE_OUT);
            } 
        }
        
        /**
         * A null token removes every pending message and callback on this handler, which ends the
         * loop.
         */
        public void stopNotifying(){
            removeCallbacksAndMessages(null);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case FADE_OUT:
                VideoViewExt videoView = playerViewReference.get();
                MediaController mediaController = mediaControllerReference.get();
                // The loop also stops itself once either referent is collected or the controller
                // is no longer showing, so hideWindow is not the only way it ends.
                if (videoView == null || mediaController == null || !mediaController.isShowing()) {
                    stopNotifying();
                    break;
                }
                // The next tick is scheduled only after the updates succeed, so an exception here
                // is logged and ends the loop until the next show() restarts it.
                try {
                    // Progress is pushed only for DVR content whose time bar is visible. A
                    // position of 0 or less is skipped so early ticks do not pull the bar back to
                    // zero.
                    if(videoView.isDvr() && mediaController.mTimebar != null && mediaController.mTimebar.getVisibility() == View.VISIBLE) {
                        int pos = videoView.getCurrentPosition();
                        int duration = videoView.getDuration();
                        if(pos > 0) {
                            mediaController.notifyProgressBar(pos, videoView.getBufferPercentage(), duration);
                        }
                    }
                    mediaController.updatePausePlay();
                    // repeat every second
                    sendEmptyMessageDelayed(FADE_OUT, 1000);
                } catch (Exception e) {
                    Log.d("handleProgressStart: " + e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Callbacks for the record toggle. Each returns whether starting or stopping succeeded, and
     * doRecordOrStop flips the recording state only when it gets true.
     */
    public static interface OnRecordingListener {
        boolean onRecordingStart();
        boolean onRecordingStop();
    }
    /**
     * Receives the new stream value, but only when the quality switcher changes it to a different
     * value.
     */
    public static interface OnStreamChangedListener {
        void onStreamChange(int stream);
    }

    private OnRecordingListener mOnRecordingListener;
    private OnStreamChangedListener mOnStreamChangedListener;
    
    private VideoViewExt            mPlayer;
    private MediaPlayerStateNotifier mMediaPlayerStateNotifier;    
    private Context                 mContext;
    
    private ViewFlipper             mLayoutFlipper;
    
    private View                    mAnchor;
    private View                    mMediaRouterButtonHolder;
    private MediaRouteButton        mMediaRouterButton;
    private ImageView               mPauseButton;
    private ToggleButton            mFullscreenButton;
    private View                    mBackButton;
    private ToggleButton            mRecordButton;
    private QualitySwitcher         mStreamToggler; 
    private TimeBar                 mTimebar;
    private View                    mTitleHolder;
    private TextView                mTitleView;
    private TextView                mSubtitleView;
    private View                    mLiveLabel;
    
    /**
     * The checked state shown on the record button. setRecordingEnabled always resets it to false.
     */
    private boolean                 mRecordingNow       = false;
    private boolean                 mRecordingEnabled   = false;
    private boolean                 mShowing;
    /**
     * When true, show() schedules no auto-hide and a single tap does not hide the controls.
     */
    private boolean                 mForceShow;
    /**
     * Kept so that setupTimebar can apply the time-bar mode again once the views are found. It is
     * false at construction, which means live mode.
     */
    private boolean                 mTimebarEnabled     = false;
    /**
     * Both flags are set by the host; updateFullscreen reads them on each show().
     * mFullscreenListener also inverts mIsFullscreen.
     */
    private boolean                 mIsFullscreenOnly;
    private boolean                 mIsFullscreen;
    
    /**
     * The currently selected quality. The constructor sets it to STREAM_LOW.
     */
    private int                     mStream;
    private boolean                 mStreamTogglerEnabled;

    private String                  mTitle              = "";
    private String                  mSubtitle           = "";

    /**
     * Owns the floating panel window that holds mLayoutFlipper.
     */
    private WindowManager           mWindowManager;

    /**
     * Keeps the most recent loading-cancel dialog so the host can reach it through
     * getLoadingDialog().
     */
    private AlertDialog                 mLoadingDialog;
    private GestureDetector             mGestureDetector;
    private GesturePinchListener        mScaleDetector;
    private OutputDeviceManager         mOutputDeviceManager;

    @SuppressWarnings({ "unchecked", "rawtypes" })
	private Window getPolicyWindow(Context context) {
    	Window w = null;
    	try {
        	Class policyClass = Class.forName("com.android.internal.policy.impl.Policy");
	    	Object policy = policyClass.newInstance();
	    	if(policy != null) {
		    	Method ms = policyClass.getMethod("makeNewWindow", new Class[] { Context.class });
		    	w = (Window) ms.invoke(policy, context);
	    	}
    	} catch (Exception e) {
    		w = null;
    		Log.d("getPolicyWindow: " + e.getMessage());
    	}
		return w;
    }
    
    /**
     * Connects the shared OutputDeviceManager to the application instance only when it is not
     * connected yet. initControllerView uses the connected state to set the route selector, so
     * this has to run before initFloatingWindow.
     */
    private void initDeviceManager(){
        mOutputDeviceManager = OutputDeviceManager.getInstance();
        if(!mOutputDeviceManager.isConnected()) {
            mOutputDeviceManager.connect(CalveZoTV.getInstance());
        }
    }
    
    private void initFloatingWindow() {
        // The detectors are created before the flipper is inflated, because the flipper's touch
        // listener calls both of them.
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
        mScaleDetector = new GesturePinchListener(mScaleListener);

        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    	Window policyWindow = getPolicyWindow(mContext);
        // Android 6 and later have no policy class, so there is no window to set up.
        if (policyWindow != null) {
        // The no-title feature is requested here, before setContentView further down; Android
        // rejects feature requests made after content is set. The view inflation runs between the
        // two null-checked blocks.
        policyWindow.setWindowManager(mWindowManager, null, null);
        policyWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }
        
        initLayoutFlipper();
        initControllerView(mLayoutFlipper);
        
        if (policyWindow != null) {
        policyWindow.setContentView(this);
        policyWindow.setBackgroundDrawableResource(android.R.color.transparent);        
        policyWindow.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // Makes the controller itself focusable and lets its children take focus first, so key
        // events can reach dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);  
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();        
    }    
    
    @SuppressLint("InflateParams")
	private void initLayoutFlipper() {
    	LayoutInflater inflate = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mLayoutFlipper = (ViewFlipper)inflate.inflate(R.layout.widget_media_controller_view_flipper, null);
    	mLayoutFlipper.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				try {
					mScaleDetector.onTouchEvent(e);
				} catch(Exception err) {
					Log.d("MediaController", "Error: " + err.getMessage());
				}
				mGestureDetector.onTouchEvent(e);
				return true;
			}});
    }    
    
    /**
     * The order matters: the device manager is connected first, then the window and views are
     * built, and only after that are the stream defaults set.
     */
    public MediaController(Context context) {
        super(context);
        
        mContext = context;
        
        initDeviceManager();
        initFloatingWindow();
        
        mStream = STREAM_LOW;
        mStreamTogglerEnabled = true;
    }

    public void setMediaPlayer(VideoViewExt player) {
        mPlayer = player;
        // The notifier is bound to this player, so the refresh loop cannot start until a player
        // has been set.
        mMediaPlayerStateNotifier = new MediaPlayerStateNotifier(mPlayer, this);
        updatePausePlay();
    }
    
    public void reset() {
        // The progress is cleared first, while the time bar may still be visible, because
        // notifyProgressBar ignores a hidden bar. After that the title and subtitle become empty
        // and live mode is restored.
        notifyProgressBar(0, 0, 0);
        setTitle("");
        setTimebarEnabled(false);
    }
    
    public void setStream(int stream) {
        // Only stores the value. The toggler shows it on the next show() through
        // updateStreamToggler.
        mStream = stream;
    }

    public int getStream() {
        return mStream;
    }
    
    public boolean isHighStream() {
        return  mStream == STREAM_HIGH;
    }
    
    public void setStreamTogglerEnabled(boolean enabled) {
        mStreamTogglerEnabled = enabled;
    }
    
    /**
     * Changing the enabled state, in either direction, also clears the recording state and updates
     * the button right away.
     */
    public void setRecordingEnabled(boolean enabled) {
        mRecordingEnabled = enabled;
        mRecordingNow = false;
        updateRecordButton();
    }

    public void setTimebarEnabled(boolean enabled) {
        mTimebarEnabled = enabled;
        // The time bar and the live label are mutually exclusive. A disabled bar is made
        // INVISIBLE, so it keeps its layout space, while an enabled bar makes the label GONE.
        int timebarVisibility = (enabled? View.VISIBLE: View.INVISIBLE);
        int labelVisibility =   (enabled? View.GONE   : View.VISIBLE);
        if(mTimebar  != null) { mTimebar.setVisibility(timebarVisibility); }
        if(mLiveLabel != null) { mLiveLabel.setVisibility(labelVisibility); }
    }

    public void setFullscreen(boolean enabled) {
    	// Only records the flag. The toggle button picks it up on the next show() through
    	// updateFullscreen.
    	mIsFullscreen = enabled;
    }
    
    public void setFullscreenOnly(boolean enabled) {
    	mIsFullscreenOnly = enabled;
    }
    
    /**
     * In fullscreen-only mode the fullscreen toggle is swapped for the back button. Both buttons
     * use mFullscreenListener.
     */
    private void updateFullscreen() {
    	int backButtonVisibility = (mIsFullscreenOnly? View.VISIBLE : View.GONE);
    	int fullscreenVisibility = (mIsFullscreenOnly? View.GONE    : View.VISIBLE);

    	if(mFullscreenButton != null) { 
    		mFullscreenButton.setChecked(mIsFullscreen);
    		mFullscreenButton.setVisibility(fullscreenVisibility);
    	}
        if(mBackButton != null) {
            mBackButton.setVisibility(View.GONE);
            mBackButton.setVisibility(backButtonVisibility);
        }
        
        fixPadding();
    }
    
    /**
     * Adds spacing when neighbouring controls are hidden. The live label gets a right margin when
     * the fullscreen button is not visible, and the title holder gets left padding when the back
     * button is hidden. For example, in fullscreen-only mode with the live label shown, only the
     * live-label margin is applied.
     */
    private void fixPadding() {
        final Resources res = getResources();
        
        final int padding = res.getDimensionPixelSize(R.dimen.player_controls_margin);
        
        if(mFullscreenButton != null && mLiveLabel != null) {
            if(mFullscreenButton.getVisibility() != View.VISIBLE && mLiveLabel.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLiveLabel.getLayoutParams();
                lp.setMargins(0, 0, padding, 0);
                mLiveLabel.setLayoutParams(lp);
            }
        }
        
        if(mBackButton != null && mTitleHolder != null) {
            if(mBackButton.getVisibility() != View.VISIBLE) {
                mTitleHolder.setPadding(padding, mTitleHolder.getPaddingTop(), mTitleHolder.getPaddingRight(), mTitleHolder.getPaddingBottom());
            }
        }
    }    
    
    /**
     * Updates only a visible time bar, so in live mode progress values are logged and then
     * dropped.
     */
    public void notifyProgressBar(int pos, int bufferPercentage, int duration) {
        Log.d("NotifyProgress: " + pos + "/" + duration + " (" + bufferPercentage + ")");
        if(mTimebar != null && mTimebar.getVisibility() == View.VISIBLE) {
            mTimebar.setTime(pos, duration, bufferPercentage);
        }        
    }
    public void notifyComplete() {
        if(mTimebar != null && mTimebar.getVisibility() == View.VISIBLE) {
            mTimebar.resetTime();
        }        
    }
    
    public void setAnchorView(View view) {
        // The anchor sets the window's size and position. show() will not add the window without
        // it, and hide() does nothing without it.
        mAnchor = view;
    }

    /**
     * Calling show() first resets the auto-hide timer. dispatchKeyEvent also calls this listener
     * with a null view.
     */
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            show();
            if(mPlayer != null){
                mPlayer.togglePlayPause();
            }
        }
    };    
    
    private View.OnClickListener mRecordListener = new View.OnClickListener() {
        public void onClick(View v) {
            show();
            doRecordOrStop();        
        }
    };
    
    private View.OnClickListener mFullscreenListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The stored flag is inverted before show(), so updateFullscreen shows the new state
            // on the toggle. The player is then asked to change its size.
            setFullscreen(!isFullscreen());
            show();
            doFullscreen();
        }
    };
    
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// A single tap hides the controls unless show is forced. A double tap changes the
        	// player size unless the loading layer is on screen.
        	if(!mForceShow){
        	    hide();
            }
                
            return true;
        }
                        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(!isShowingLoading()){
                doFullscreen();
            }
            return true;
        }
            
        @Override
        public void onLongPress(MotionEvent e) { }
    };

    /**
     * A pinch open and a pinch close both lead to the same size change. It is ignored while
     * loading.
     */
    private GesturePinchListener.OnGesturePinchListener mScaleListener = new GesturePinchListener.OnGesturePinchListener(){
        @Override
        public void onOpen(){
            onChanged();
        }

        @Override
        public void onClose(){
            onChanged();
        }
        
        private void onChanged(){
            if(!isShowingLoading()){
                doFullscreen();
            }
        }
    };
    
    private QualitySwitcher.OnChangeQualityListener mStreamChangedListener = new QualitySwitcher.OnChangeQualityListener() {
        public void onChangeQuality(int quality){
            int oldStream = getStream();
            setStream(quality);
            // Choosing the quality that is already selected does nothing. A real change notifies
            // the listener and then shows the controls again so they reflect the new state.
            if(oldStream != getStream()) {
                
                if(mOnStreamChangedListener != null) {
                    mOnStreamChangedListener.onStreamChange(getStream());
                }
                
                if(checkAnchorValidity()) {
                    // ensure that everything is shown after toggling
                    show();
                }
            }
        }
    }; 
    
    private TimeBar.ThumbListener mTimebarListener = new TimeBar.ThumbListener(){
        @Override
        public void onThumbStart(){
            // While the thumb is being dragged, the controls are shown with a one-hour timeout
            // (3,600,000 ms) so they stay up. Releasing it goes back to the default timeout and
            // seeks the player to the released position.
            show(3600000);
        }

        @Override
        public void onThumbEnd(int pos){
            show();
            if(mPlayer != null){
                Log.d("Seek to time: " + pos);
                mPlayer.seekTo(pos);
            }
        }
    };
    
    /**
     * Looks up each control inside the flipper and wires its listener. Most controls are
     * null-checked, but the route-button holder and the time bar are used as if always present.
     */
    private void initControllerView(View v) {
        mPauseButton     = (ImageView)v.findViewById(R.id.play_pause_button);
        if (mPauseButton != null) {
            // Gives the play/pause button initial focus for key navigation.
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mFullscreenButton = (ToggleButton)v.findViewById(R.id.fullscreen_button);
        if (mFullscreenButton != null) {
            mFullscreenButton.setOnClickListener(mFullscreenListener);
        }        

        mBackButton = v.findViewById(R.id.back_button);
        if (mBackButton != null) {
            mBackButton.setOnClickListener(mFullscreenListener);
        }

        mRecordButton = (ToggleButton)v.findViewById(R.id.record_button);
        if (mRecordButton != null) {
            mRecordButton.setOnClickListener(mRecordListener);
            updateRecordButton();
        }

        mStreamToggler     = (QualitySwitcher)v.findViewById(R.id.quality_switcher);
        if (mStreamToggler != null) {
            mStreamToggler.setOnChangeQualityListener(mStreamChangedListener);
        }

        mMediaRouterButtonHolder = v.findViewById(R.id.media_route_button_holder);
        // The route-button holder is made visible only on screens that are not large.
        // onToggleFullscreen later sets it according to fullscreen.
        if(!ScreenHelper.isLargeScreen()) {
            mMediaRouterButtonHolder.setVisibility(View.VISIBLE);
        }

        mMediaRouterButton = (MediaRouteButton)v.findViewById(R.id.media_route_button);
        // The route selector is set only if the device manager connected during construction.
        if(mMediaRouterButton != null && mOutputDeviceManager.isConnected()){
            mMediaRouterButton.setRouteSelector(mOutputDeviceManager.getMediaRouteSelector());
        }

        mTitleHolder = v.findViewById(R.id.title_holder);
        mTitleView     = (TextView)v.findViewById(R.id.title);
        mSubtitleView     = (TextView)v.findViewById(R.id.subtitle);
        
        setupTimebar((ViewGroup)v);
        
    }
    
    public void setMediaRouterButtonVisibility(boolean visible){
        // Hiding the button also dismisses its showcase. Showing it may present a one-time
        // showcase that points at the button, but only when every condition below holds.
        if(!visible){
            ShowcaseManager.getInstance().hide(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
            mMediaRouterButton.setVisibility(View.GONE);
        } else {
            mMediaRouterButton.setVisibility(View.VISIBLE);

            // Checks whether the one-shot entry keyed by the showcase id has already fired.
            boolean isShown = new OneShotExecutor(mContext).hasShot(null, OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID + "");

            // Show ShowcaseView if:
            // - Player must be initialized and shown.
            // - Player must be full sized.
            // - ShowcaseView must not be already shown.
            // - Loading screen is not active.
            if(mPlayer != null && mPlayer.isShown() && isFullscreen() && !isShown && !isShowingLoading()) {
                // Show controls before displaying showcase view.
                if(!isShowing()) {
                    // This calls the private show overload directly, because show(int) calls this
                    // method again.
                    show(sDefaultTimeout, mLayoutFlipper.findViewById(R.id.controls_layer));
                }

                ShowcaseOptions options = new ShowcaseOptions.Builder()
                                                .setShowcaseId(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID)
                                                .setScale(0.5f)
                                                .setHideOnClickOutside(true)
                                                .setNoButton(true)
                                                .setFadeOutDuration(0)
                                                .create();

                ShowcaseManager.getInstance().show(
                        OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID,
                        mMediaRouterButton,
                        MainActivity.getInstance(),
                        -1,
                        R.string.chromecast_showcase,
                        options
                );
            }
        }
    }
    
    private void setupTimebar(ViewGroup parent) {
        
        // Called with the flipper as parent. It applies the stored time-bar mode to the views it
        // has just found.
        mTimebar = (TimeBar)parent.findViewById(R.id.timebar);
        mTimebar.setThumbListener(mTimebarListener);

        mLiveLabel = parent.findViewById(R.id.live_label);

        setTimebarEnabled(mTimebarEnabled);
    }
    
    public void setForceShow(boolean forceShow){
        mForceShow = forceShow;
    }

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * After showing, the route button is visible only when there is at least one remote route.
     * That may also trigger the showcase.
     */
    public void show(int timeout) {
        show(timeout, mLayoutFlipper.findViewById(R.id.controls_layer));
        
        setMediaRouterButtonVisibility(mOutputDeviceManager.getRemoteRoutes().size() > 0);
    }
    
    private void show(int timeout, View layer) {
        // The layer has to be a child of the flipper; otherwise Preconditions throws
        // IllegalArgumentException. The window is added only when it is not showing and an anchor
        // is set, but the refreshes below always run.
        int nextLayer = mLayoutFlipper.indexOfChild(layer);
        Preconditions.checkArgument(nextLayer >= 0, "Specified layer doesn't belong to LayoutFlipper!");
        mLayoutFlipper.setDisplayedChild(nextLayer);
        
        if (!mShowing && checkAnchorValidity()) {
            exposeWindow();
        }
        
        updatePausePlay();
        updateStreamToggler();
        updateFullscreen();
        updateTitle();

        startControlUpdate();

        // Reschedule auto-hide; a non-positive timeout or forced show keeps controls visible.
        Message msg = mHandler.obtainMessage(FADE_OUT);
        // The message is obtained before the queue is cleared; removeMessages affects only queued
        // messages, not this unsent one. Example: showLoading passes -1, so nothing is scheduled
        // and the loading layer stays up.
        mHandler.removeMessages(FADE_OUT);
        if (!mForceShow && timeout > 0) {
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public void hide() {
        // With no anchor set, this does nothing even while the window is showing. In
        // key-navigation mode, when not fullscreen, focus moves to the channel list.
        if(checkAnchorValidity()) {
            if (mShowing) {
                hideWindow();
            }
            
            if(!isFullscreen() && !isInTouchMode()) {
                tryFocusChannelList(mAnchor);
            }            
        }
    }
    
    /**
     * If addView fails, for example because the view is already added, the error is only logged.
     * mShowing is set to true either way.
     */
    private void exposeWindow() {
        if(mPauseButton != null) {
            mPauseButton.requestFocus();
        }
        try{
            mWindowManager.addView(mLayoutFlipper, getWindowLayoutParams());
        } catch (Exception e) {
            Log.w("MediaController", "already added");
        }
        Log.d("MediaController: exposeWindow()");
        mShowing = true;        
    }
    
    /**
     * Returns null when there is no anchor. Otherwise the window matches the anchor exactly: x =
     * anchorPos[0] + w − w = anchorPos[0]. For example, an anchor at (0,120) sized 1080×608 gives
     * a 1080×608 window at (0,120). FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the
     * windows behind it, and in touch mode the panel does not take focus.
     */
    private ViewGroup.LayoutParams getWindowLayoutParams() {
        WindowManager.LayoutParams windowLayoutParams = null;
        if(mAnchor != null) {
            int[] anchorPos = new int[2];
            mAnchor.getLocationOnScreen(anchorPos);
    
            windowLayoutParams = new WindowManager.LayoutParams();
            windowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            windowLayoutParams.width = mAnchor.getWidth();
            windowLayoutParams.height = mAnchor.getHeight();
            windowLayoutParams.x = anchorPos[0] + mAnchor.getWidth() - windowLayoutParams.width;
            windowLayoutParams.y = anchorPos[1] + mAnchor.getHeight() - windowLayoutParams.height;
            windowLayoutParams.format = PixelFormat.TRANSLUCENT;
            windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            if (isInTouchMode()) {
                windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            windowLayoutParams.token = null;
            windowLayoutParams.windowAnimations = 0;
        }
        return windowLayoutParams;        
    }
    
    private void hideWindow() {
        // The showcase is dismissed before the window goes, because it points at a button inside
        // it. After that the status bar is hidden again in fullscreen and the refresh loop is
        // stopped.
        ShowcaseManager.getInstance().hide(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
        
        try {
            mWindowManager.removeViewImmediate(mLayoutFlipper);
        } catch (Exception e) {
            Log.w("MediaController", "already removed");
        }
        Log.d("MediaController: hideWindow()");
        mShowing = false;
        
        if(isFullscreen()) {
            Honeycomb.hideStatusBar(mAnchor);
        }
        
        stopControlUpdate();
    }
    
    private void startControlUpdate() {
        // Needs both a player and a notifier, and setMediaPlayer creates both together.
        if(mPlayer != null && mMediaPlayerStateNotifier != null) {
            Log.d("Start updating controls' state.");
            mMediaPlayerStateNotifier.startNotifying();
        }        
    }
    private void stopControlUpdate(){
        if(mMediaPlayerStateNotifier != null) {
            Log.d("Stop updating controls' state.");
            mMediaPlayerStateNotifier.stopNotifying();
        }
    }

    public void updateStreamToggler() {
        if (mStreamToggler != null) {
            if(mStreamTogglerEnabled) {
                mStreamToggler.setVisibility(View.VISIBLE);
            } else {
                mStreamToggler.setVisibility(View.GONE);
            }
            // The selected state tracks mStream, so setStream shows up here on the next show().
            mStreamToggler.setButtonSelected(isHighStream());
        }
    }    
    
    public boolean isShowing() {
        return mShowing;
    }
    
    public boolean isShowingLoading() {
        // True only while the window is showing and the flipper's displayed child is the loading
        // layer.
        int loadingIndex = mLayoutFlipper.indexOfChild(mLayoutFlipper.findViewById(R.id.loading_layer));
        return mShowing && (mLayoutFlipper.getDisplayedChild() == loadingIndex);
    }

    /**
     * Moves focus to the channel list of the anchor's root view, if there is one.
     */
    private void tryFocusChannelList(View anchorView) {
        View rootView = anchorView.getRootView();
        if (rootView == null) {
            Log.d("Cant find root view for media anchor.");
        } else {
            ListView chanList = ((ListView) rootView.findViewById(R.id.channels_list));
            if(chanList != null) {
                chanList.requestFocus();
            }
        }
    }
    
    /**
     * Runs hide() when the auto-hide message fires. show() reschedules it.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FADE_OUT:
                hide();
                break;
            }
        }
    };
    
    public void invalidateWindowLayout() {
    	// isShowingLoading already requires mShowing, so the layout is only refreshed while the
    	// window is up. It re-fits the panel to the anchor's current position and size.
    	boolean isLoading = isShowingLoading();
    	boolean isShowing = isShowing();
    	if((isLoading || isShowing) && mLayoutFlipper != null) {
    		try {
    			mWindowManager.updateViewLayout(mLayoutFlipper, getWindowLayoutParams());
    		} catch (Exception e) {
    			Log.w("MediaController", "failed to update layout");
    		}
    	}
    }
    
    public void showLoading() {
        // The showcase is dismissed first, and the loading layer is shown with no auto-hide until
        // hideLoading or a close.
        ShowcaseManager.getInstance().hide(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
        
        show(-1, mLayoutFlipper.findViewById(R.id.loading_layer)); // No auto-hide timeout.
    }

    public void hideLoading() {
        // Does nothing unless the loading layer is on screen. Otherwise it switches to the
        // controls layer with the default timeout.
        if (isShowingLoading() && checkAnchorValidity() && mShowing) {
            show();
        }        
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Play/pause-type keys act only on the first press, with no repeats. Volume keys adjust
        // the route volume while playing and are consumed, and otherwise they hide the controls
        // and fall through to default dispatch. Back opens a cancel dialog while loading, or
        // otherwise hides the controls. Every other key shows the controls and is forwarded to the
        // activity and then to default dispatch.
        boolean retVal = true;
        int keyCode = event.getKeyCode();

        if (event.getRepeatCount() == 0 
                && (event.getAction() == KeyEvent.ACTION_DOWN) 
                && (   keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_SPACE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_STOP)) {
            Log.d("MediaController: pressed space/pause");
            
            if(mPauseListener != null){
                mPauseListener.onClick(null);
            }
            
            if(mPauseButton != null){
                mPauseButton.requestFocus();
            }
            
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Everything except key-up acts, including repeated key-downs, so holding a volume key
            // steps the volume repeatedly.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                if(mPlayer != null && mPlayer.isPlaying()){
                    int dir = (keyCode == KeyEvent.KEYCODE_VOLUME_UP? +1 : -1);
                    mPlayer.adjustRouteVolume(dir);
                } else {
                    if(isShowing()) {
                        hide();
                    }
                    retVal = super.dispatchKeyEvent(event);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                if(isShowingLoading()){
                    try {
                        // The dialog cannot be cancelled, so the user has to choose. Close
                        // switches back to the controls layer, tells the close listener it came
                        // from the loading screen, and stops playback 100 ms later on a new
                        // Handler.
                        mLoadingDialog = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.widget_videoview_loadingcancel_title)
                        .setMessage(R.string.widget_videoview_loadingcancel_message)
                        .setPositiveButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("MediaController: pressed exit player from loading");
    
                                hideLoading();
                                sendClose(true);
                                new Handler().postDelayed(new Runnable() { @Override public void run() {
                                    if(mPlayer != null) {
                                        mPlayer.stopPlayback();
                                    }
                                }}, 100);
                            }
                        })
                        .setNegativeButton(R.string.buttons_wait, null)
                        .setCancelable(false)
                        .show();                                
                    } catch (Exception e) {
                        Log.d("MediaController", "dispatchKeyEvent() loading: " + e.getMessage());
                    }
                } else {
                    Log.d("MediaController: pressed exit from player");
                    
                    // Hide controls before notifying the close listener.
                    hide();
                    // In key-navigation mode Back only hides the controls; the close listener is
                    // notified only in touch mode.
                    if(isInTouchMode()){
                        sendClose();
                    }
                }
            }
        } else {
            Log.d("MediaController: unknown button pressed");
            
            // Make sure that controls are shown.
            show();

            // Media keys not handled above are passed to MainActivity when it is the context.
            if(mContext != null && mContext instanceof MainActivity){
                ((MainActivity)mContext).dispatchMediaKeyEvent(event);
            }

            retVal = super.dispatchKeyEvent(event);
         }
        
        return retVal;
    }
    
    public AlertDialog getLoadingDialog() { return mLoadingDialog; }
    
    private void sendClose() {
        sendClose(false);
    }
    
    /**
     * Does nothing without a player or without a close listener registered on it.
     */
    private void sendClose(boolean fromLoadingScreen) {
        if(mPlayer != null) {
            VideoViewExt.OnCloseChannelListener listener = mPlayer.getOnCloseChannelListener();
            if(listener != null) {
                listener.onCloseChannel(fromLoadingScreen);
            }
        }
    }
    
    private boolean checkAnchorValidity() {
        // Only checks that an anchor has been set. It does not check whether the anchor is
        // attached or laid out.
        boolean anchorValid = (mAnchor != null);
        if (!anchorValid) {
            Log.d("Media controller's anchor view is not valid! Forgetting to call setAnchor()?");
        }
        return anchorValid;
    }
    
    /**
     * The icon follows isPlaying(). The notifier calls this every second, and show() calls it too.
     */
    public void updatePausePlay() {
        if (mLayoutFlipper == null || mPauseButton == null || mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPauseButton.setImageResource(R.drawable.button_pause);
        } else {
            mPauseButton.setImageResource(R.drawable.button_play);
        }
    } 
    
    private void updateRecordButton() {
        if (mLayoutFlipper == null || mRecordButton == null) {
            return;
        }
        mRecordButton.setVisibility(mRecordingEnabled? View.VISIBLE: View.GONE);
        mRecordButton.setChecked(mRecordingNow);
    }

    /**
     * Without a listener the state always toggles. With one, it toggles only when the listener
     * returns true. For example, if recording is off and onRecordingStart returns false, the
     * button stays unchecked.
     */
    private void doRecordOrStop() {
        boolean res = true;
        if(mOnRecordingListener != null) {
            res = (!mRecordingNow? mOnRecordingListener.onRecordingStart() : mOnRecordingListener.onRecordingStop());
        }
        if(res) {
            mRecordingNow = !mRecordingNow; 
        }
        updateRecordButton();
    }
    
    private void doFullscreen() {
        Log.d("MediaController: doFullscreen");
        if(mPlayer != null){
            mPlayer.changeSize(true);
        }
    }
    
    public boolean isFullscreen() {
        return mIsFullscreen;
    }

    public void setOnStreamChangedListener(OnStreamChangedListener listener) {
        mOnStreamChangedListener = listener;
    }
    
    /**
     * The route-button holder is visible only in fullscreen. This overrides the screen-size choice
     * made in initControllerView.
     */
    public void onToggleFullscreen(){
        if(mMediaRouterButtonHolder != null){
            if(isFullscreen()){
                mMediaRouterButtonHolder.setVisibility(View.VISIBLE);
            } else {
                mMediaRouterButtonHolder.setVisibility(View.GONE);
            }
        }
    }
    
    public void setOnRecordingListener(OnRecordingListener listener) {
        mOnRecordingListener = listener;
    }
    
    public void setTitle(String title) {
        setTitle(title, "");
    }

    /**
     * Only stores the text. The views are updated on the next show() through updateTitle.
     */
    public void setTitle(String title, String subtitle) {
        mTitle = title;
        mSubtitle = subtitle;
    }

    private void updateTitle() {
        // The subtitle view is hidden when the subtitle is null or empty. The title is set as it
        // is, even when empty.
        int subtitleVisibility = (mSubtitle != null && !mSubtitle.equals(""))? View.VISIBLE : View.GONE;

        if(mTitleView != null) {
            mTitleView.setText(mTitle);
        }

        if(mSubtitleView != null) {
            mSubtitleView.setVisibility(subtitleVisibility);
            mSubtitleView.setText(mSubtitle);
        }
    }
}
