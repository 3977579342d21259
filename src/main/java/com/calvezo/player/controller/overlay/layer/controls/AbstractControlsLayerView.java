/*
 * Shared playback controls overlay. It has a top panel with back button, title, description and
 * quality switcher, a bottom panel whose layout depends on live or on-demand playback, a centre
 * play/pause button and a fullscreen toggle. Between onCreate and onDestroy it listens on the
 * EventBus for Open, StateChanged and FullscreenChanged to refresh those views, and onShow resyncs
 * them from the fragment directly. Button clicks call the fragment. When controls animation is
 * enabled in Config, showing slides the panels in, and hiding completes only when a panel's
 * slide-out ends.
 */
package com.calvezo.player.controller.overlay.layer.controls;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvezo.player.Config;
import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.controller.overlay.layer.AutoCloseableLayerView;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Metadata;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;
import com.calvezo.view.QualitySwitcher;

import de.greenrobot.event.EventBus;

/**
 * Subclasses pick the live or demand layout through the constructor and may override
 * updateBackButton, updatePlayPauseButton, updateFullscreenButton and isTopBarNeedShow.
 */
public abstract class AbstractControlsLayerView extends AutoCloseableLayerView
        implements OverlayControllerEventListener.FullscreenChanged,
                   PlayerEventListener.Open,
                   PlayerEventListener.StateChanged {
    private static final String TAG = Log.makeLogTag(AbstractControlsLayerView.class);

    /* Common */
    private final Context mContext;
    /**
     * Used only to read the title margin for padding in updateBackButton.
     */
    private final Resources mResources;

    private final VideoPlayerFragment mFragment;
    private final EventBus mEventBus;

    /* View Layout */
    private final View mPanelTop;
    private final View mPanelBottom;
    private final ImageButton mPausePlayButton;
    private final ToggleButton mFullscreenButton;
    private final View mBackButton;
    private final TextView mTitle;
    private final TextView mDescription;
    private final QualitySwitcher mQualitySwitcher;

    /**
     * Inflates the common layout, then fills the bottom ViewStub before any lookups, since
     * panel_bottom only exists once the stub is inflated.
     */
    protected AbstractControlsLayerView(VideoPlayerFragment fragment, EventBus eventBus, boolean isLive) {
        super(fragment, eventBus);
        /* Common */
        mContext = fragment.getActivity();
        mResources = getResources();

        mFragment = fragment;
        mEventBus = eventBus;

        /* View Layout */
        final View parent = getInflater().inflate(R.layout.controls_layer, this, true);
        if (parent != null) {
            final ViewStub bottomPanelStub = (ViewStub) parent.findViewById(R.id.panel_bottom_stub);
            if (bottomPanelStub != null) {
                // The inflated layout takes the id panel_bottom, which the lookup below relies on;
                // without it mPanelBottom would be null.
                bottomPanelStub.setInflatedId(R.id.panel_bottom);
                bottomPanelStub.setLayoutResource(
                        isLive ? R.layout.controls_bottom_live : R.layout.controls_bottom_demand);
                bottomPanelStub.inflate();
            }
        }

        mPanelTop = findViewById(R.id.panel_top);
        mPanelBottom = findViewById(R.id.panel_bottom);

        mPausePlayButton = (ImageButton) findViewById(R.id.play_pause_button);
        mPausePlayButton.setOnClickListener(new PausePlayButtonClickListener());

        mFullscreenButton = (ToggleButton) findViewById(R.id.fullscreen_button);
        mFullscreenButton.setOnClickListener(new FullscreenButtonClickListener());

        mBackButton = findViewById(R.id.back_button);
        // Back button, title, description and switcher start hidden and are revealed by fullscreen
        // and data-source updates.
        mBackButton.setVisibility(View.GONE);
        // shown only in fullscreen on phones: back leaves fullscreen
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayerFragment().setFullscreen(false);
            }
        });

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setVisibility(View.GONE);

        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setVisibility(View.GONE);

        mQualitySwitcher = (QualitySwitcher) findViewById(R.id.quality_switcher);
        mQualitySwitcher.setOnChangeQualityListener(new QualityChangeListener());
        // hide the switcher initially
        mQualitySwitcher.setVisibility(View.GONE);

        // Starting the panels and button GONE lets the first show slide them in, because the
        // animate helpers only act when the visibility differs.
        if (Config.OverlayController.CONTROLS_ANIMATION_ENABLED) {
            mPausePlayButton.setVisibility(View.GONE);
            mPanelTop.setVisibility(View.GONE);
            mPanelBottom.setVisibility(View.GONE);
        }
    }

    protected final VideoPlayerFragment getPlayerFragment() {
        return mFragment;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The bus is null-checked everywhere it is used, so a layer built without a bus simply
        // receives and posts no events.
        if (mEventBus != null) {
            mEventBus.register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
    }

    /**
     * super.onShow restarts the auto-close timer; the rest reads the fragment's current state, so
     * the controls are correct even if no events arrived since the last show.
     */
    @Override
    public void onShow() {
        super.onShow();
        /* update buttons state */
        final VideoPlayerFragment player = getPlayerFragment();
        updateFullscreenButton(player.isFullscreen());
        updatePlayPauseButton(player.getPlaybackState());
        // update all elements dependent on data source
        final DataSource dataSource = getPlayerFragment().getDataSource();
        if (dataSource != null) {
            updateQualitySwitcher(dataSource);
            updateTitles(dataSource.getMetadata());
        }
    }

    /**
     * With animation on, showing runs the normal show first and then slides in, but hiding only
     * starts the slide-outs; the layer stays VISIBLE until onHideAnimationEnd calls the plain
     * hide.
     */
    @Override
    public void setVisible(boolean visible) {
        if (!Config.OverlayController.CONTROLS_ANIMATION_ENABLED) {
            super.setVisible(visible);
        } else {
            if (visible) {
                super.setVisible(true);
                showAnimation();
            } else {
                hideAnimation();
            }
        }
    }

    /**
     * Calls the base setVisible directly, bypassing the animated override, so the layer turns
     * INVISIBLE and onHide cancels auto-close. Both panels carry the listener, so this can run
     * once per panel.
     */
    private void onHideAnimationEnd() {
        super.setVisible(false);
    }

    /* Utility Code */

    protected final void fireEvent(ControllerEvent controllerEvent) {
        if (mEventBus != null) {
            mEventBus.post(controllerEvent);
        }
    }

    private void showAnimation() {
        // Removes the hide listener from any running slide-out first, so clearing or ending that
        // animation cannot hide the layer that is being shown.
        detachHideListener(mPanelTop);
        detachHideListener(mPanelBottom);
        // The top panel slides in only if it has something visible in it.
        if (isTopBarNeedShow()) {
            animatePanel(mPanelTop, View.VISIBLE, R.anim.slide_in_top);
        }
        animatePanel(mPanelBottom, View.VISIBLE, R.anim.slide_in_bottom);

        // While preparing, buffering or seeking, updatePlayPauseButton keeps the button INVISIBLE,
        // so it is not faded in.
        if (!isPlayPauseBusy()) {
            animateButton(mPausePlayButton, true);
        }
    }

    private void detachHideListener(View v) {
        final Animation running = v.getAnimation();
        if (running != null) {
            running.setAnimationListener(null);
        }
    }

    private void hideAnimation() {
        animatePanel(mPanelTop, View.GONE, R.anim.slide_out_top);
        animatePanel(mPanelBottom, View.GONE, R.anim.slide_out_bottom);

        if (!isPlayPauseBusy()) {
            animateButton(mPausePlayButton, false);
        }
    }

    /**
     * Cancels any running animation, then animates only a real change of visibility, e.g. asking
     * VISIBLE of a VISIBLE panel does nothing. The new visibility is set right after the animation
     * starts, and hide animations get mHideAnimationListener.
     */
    private void animatePanel(View v, int visibility, int animationId) {
        v.clearAnimation();
        if (v.getVisibility() != visibility) {
            Animation animation = AnimationUtils.loadAnimation(mContext, animationId);
            if (animation != null) {
                if (visibility == View.GONE) {
                    animation.setAnimationListener(mHideAnimationListener);
                }
                v.startAnimation(animation);
            }
            v.setVisibility(visibility);
        }
    }

    /**
     * Fade variant of animatePanel for the button, with no listener, so it never triggers the
     * layer hide.
     */
    private void animateButton(View v, boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        v.clearAnimation();
        if (v.getVisibility() != visibility) {
            Animation animation = AnimationUtils.loadAnimation(mContext,
                    isShow ? R.anim.fade_in : R.anim.fade_out);
            if (animation != null) {
                v.startAnimation(animation);
            }
            v.setVisibility(visibility);
        }
    }

    private final Animation.AnimationListener mHideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            onHideAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * Named onEvent, so EventBus calls it on the posting thread; the update is posted to the
     * button's UI thread and uses the state captured from the event.
     */
    @Override
    public void onEvent(PlayerEvent.StateChanged event) {
        // refresh button image
        final PlaybackState state = event.getPlaybackState();
        mPausePlayButton.post(new Runnable() {
            @Override
            public void run() {
                updatePlayPauseButton(state);
            }
        });
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        // refresh fullscreen button state, visibility and description
        updateFullscreenButton(event.isFullscreen());
    }

    /**
     * Runs on the main thread, refreshing the switcher and titles for the newly opened source.
     */
    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        // update quality switcher visibility
        final DataSource dataSource = event.getDataSource();
        updateQualitySwitcher(dataSource);
        // update titles
        final Metadata metadata = dataSource.getMetadata();
        updateTitles(metadata);
    }

    /**
     * Only a QualityDataSource shows the switcher. Button labels come from stream names, with the
     * last stream of each quality winning, and streams of other qualities are skipped. A current
     * stream of LOW selects LOW; any other quality selects HIGH.
     */
    private void updateQualitySwitcher(DataSource dataSource) {
        if (dataSource instanceof QualityDataSource) {
            // update switcher elements
            QualityDataSource qualityDataSource = (QualityDataSource) dataSource;
            for (Stream stream : qualityDataSource.getStreamList()) {
                if (stream.getQuality() == Stream.StreamQuality.LOW) {
                    mQualitySwitcher.setButtonLowText(stream.getName());
                }
                if (stream.getQuality() == Stream.StreamQuality.HIGH) {
                    mQualitySwitcher.setButtonHighText(stream.getName());
                }
            }
            // select matched button
            final Stream current = dataSource.getStream();
            if (current.getQuality() == Stream.StreamQuality.LOW) {
                mQualitySwitcher.setButtonSelected(QualitySwitcher.LOW);
            } else {
                mQualitySwitcher.setButtonSelected(QualitySwitcher.HIGH);
            }
            // make it visible finally
            mQualitySwitcher.setVisibility(View.VISIBLE);
        } else {
            // hide theQualitySwitcher
            mQualitySwitcher.setVisibility(View.GONE);
        }
    }

    private void updateTitles(Metadata metadata) {
        // Null, empty or the literal "Unknown" hide the view and clear its text, which in turn
        // affects isTopBarNeedShow.
        final String title = metadata.getTitle();
        final String description = metadata.getDescription();
        // setup title
        if (!TextUtils.isEmpty(title) && !title.equals("Unknown")) {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mTitle.setText(null);
            mTitle.setVisibility(View.GONE);
        }
        // setup description
        if (!TextUtils.isEmpty(description) && !description.equals("Unknown")) {
            mDescription.setText(description);
            mDescription.setVisibility(View.VISIBLE);
        } else {
            mDescription.setText(null);
            mDescription.setVisibility(View.GONE);
        }
    }

    protected void updatePlayPauseButton(PlaybackState playbackState) {
        // Busy is judged from the fragment's current state, not the argument. INVISIBLE keeps the
        // button's space while busy, and only INVISIBLE is switched back, so a button hidden as
        // GONE by the hide animation stays GONE.
        if (isPlayPauseBusy()) {
            // disable button display
            mPausePlayButton.setVisibility(View.INVISIBLE);
        } else {
            if (mPausePlayButton.getVisibility() == View.INVISIBLE) {
                // enable button display
                mPausePlayButton.setVisibility(View.VISIBLE);
            }
            // States other than playing, paused, idle or completed leave the image as it was.
            if (playbackState.isPlaying()) {
                Log.v(TAG, "Play/Pause button update to: pause");
                // change button image to pause if started
                mPausePlayButton.setImageResource(R.drawable.button_pause);
            } else if (playbackState.isPaused() || playbackState.isIdle()) {
                Log.v(TAG, "Play/Pause button update to: play");
                // change button image to play if paused or ready
                mPausePlayButton.setImageResource(R.drawable.button_play);
            } else if (playbackState.isCompleted()) {
                Log.v(TAG, "Play/Pause button update to: replay");
                mPausePlayButton.setImageResource(R.drawable.button_replay);
            }
        }
    }

    private boolean isPlayPauseBusy() {
        final PlaybackState playbackState = getPlayerFragment().getPlaybackState();
        return playbackState.isPreparing() || playbackState.isBuffering() || playbackState.isSeeking();
    }

    protected void updateFullscreenButton(boolean isFullscreen) {
        updateBackButton(mBackButton, isFullscreen);
        // ensure that top panel is visible
        if (isVisibleView(mBackButton) && (mPanelTop.getVisibility() == View.GONE)) {
            // A visible back button forces the top panel visible without animation, so the button
            // can be reached in fullscreen.
            mPanelTop.setVisibility(View.VISIBLE);
        }
        // update fullscreen button
        mFullscreenButton.setChecked(isFullscreen);
    }

    /**
     * True if any top-panel child is VISIBLE; showAnimation uses it to skip an empty top bar.
     */
    protected boolean isTopBarNeedShow() {
        return isVisibleView(mBackButton) || isVisibleView(mTitle)
                || isVisibleView(mDescription) || isVisibleView(mQualitySwitcher);
    }

    private boolean isVisibleView(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    protected void updateBackButton(View backButton, boolean isFullscreen) {
        // Only on phones does the back button follow fullscreen; titles lose their left padding in
        // fullscreen and get controller_title_margin otherwise. On other devices the back button
        // stays GONE from the constructor.
        if (isMobile()) {
            backButton.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);

            final int titleMargin = mResources.getDimensionPixelOffset(R.dimen.controller_title_margin);
            if (isFullscreen) {
                mTitle.setPadding(0, 0, 0, 0);
                mDescription.setPadding(0, 0, 0, 0);
            } else {
                mTitle.setPadding(titleMargin, 0, 0, 0);
                mDescription.setPadding(titleMargin, 0, 0, 0);
            }
        }
    }

    private boolean isMobile() {
        return AndroidUtils.getDeviceType(getContext()) == AndroidUtils.DeviceType.MOBILE;
    }

    /* Inner Classes */

    protected class QualityChangeListener implements QualitySwitcher.OnChangeQualityListener {
        @Override
        public void onChangeQuality(int qualityId) {
            // HIGH maps to HIGH; any other id maps to LOW.
            getPlayerFragment().changeQuality(
                    qualityId == QualitySwitcher.HIGH ? Stream.StreamQuality.HIGH : Stream.StreamQuality.LOW);
        }
    }

    protected class FullscreenButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            VideoPlayerFragment fragment = getPlayerFragment();
            fragment.setFullscreen(!fragment.isFullscreen());
        }
    }

    protected class PausePlayButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Clicks do nothing until the fragment is ready. A completed state reopens the
                // source to replay; otherwise play and pause are toggled. A state exception is
                // logged, not rethrown.
                if (getPlayerFragment().isReady()) {
                    if (getPlayerFragment().getPlaybackState().isCompleted()) {
                        // player is in completed state, so we should try to replay player
                        getPlayerFragment().open();
                    } else {
                        // all other cases, just switch player
                        getPlayerFragment().togglePlayPause();
                    }
                }
            } catch (IllegalPlayerStateException e) {
                Log.wtf(TAG, e);
            }
        }
    }
}
