/*
 * Hosts the video surface centred in a relative layout and ties it to the player's EventBus. Each
 * measure pass first hands the layout's own size down as the surface's upper bound, and the
 * surface methods pass straight through to PlayerSurfaceView. Pinch ZoomAction events feed
 * setFullscreen, which posts FullscreenChanged only on a real change. That event comes back here
 * to switch immersive system UI, and a delayed runnable hides the bars again when they reappear in
 * fullscreen. Playback state changes are applied on the UI thread to keep-screen-on and to the
 * surface's idle colour.
 */
package com.calvezo.player.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvezo.player.Config;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.event.ControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;

import de.greenrobot.event.EventBus;

public class PlayerView extends RelativeLayout implements ControllerEventListener.DoubleTap,
        ControllerEventListener.ZoomAction, OverlayControllerEventListener.FullscreenChanged,
        PlayerEventListener.StateChanged {

    /**
     * Milliseconds (10 s) the system bars may stay visible in fullscreen before immersive mode is
     * restored.
     */
    private static final long IMMERSIVE_DELAY = 10 * 1000;
    private final EventBus mEventBus;
    private final PlayerSurfaceView mSurfaceView;
    /**
     * Fullscreen is checked again when this runs, because it can be left during the delay.
     */
    private final Runnable mAutoImmersiveMode = new Runnable() {

        @Override
        public void run() {
            if (isFullscreen()) {
                setImmersiveMode(true);
            }
        }
    };
    /**
     * Bound to the Looper of the thread that constructs the view.
     */
    private final Handler mHandler;
    private boolean mFullscreen;

    public PlayerView(Context context) {
        this(context, (EventBus) null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, (EventBus) null);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        this(context, (EventBus) null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PlayerView(Context context, EventBus eventBus) {
        super(context);

        mEventBus = eventBus;
        mHandler = new Handler();

        mSurfaceView = new PlayerSurfaceView(context, eventBus);
        // Gestures are sent on the bus, so with a null bus they are detected but go nowhere.
        setOnTouchListener(new ViewTouchListener(context, eventBus));
        setBackgroundColor(Config.View.BACKGROUND_COLOR);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mSurfaceView, params);

        // The surface keeps the idle colour until a prepared state arrives.
        setIdleColorMode(true);

        if (mEventBus != null) {
            mEventBus.register(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Each visibility change is republished on the bus, and when the bars return in
                // fullscreen, immersive mode is rescheduled IMMERSIVE_DELAY later.
                OnSystemUiVisibilityChangeListener listener = new OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        mEventBus.post(new ControllerEvent.SystemUiVisibilityChange(visibility));

                        if (isFullscreen() && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            mHandler.postDelayed(mAutoImmersiveMode, IMMERSIVE_DELAY);
                        }
                    }
                };
                setOnSystemUiVisibilityChangeListener(listener);
            }
        }

    }

    /**
     * The pending immersive runnable is removed first so it cannot fire after teardown; then this
     * view and the surface view leave the bus.
     */
    public void destroy() {
        // remove pending callbacks from immersive handler
        mHandler.removeCallbacksAndMessages(null);

        // unregister event bus
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }

        // surface view destroy
        mSurfaceView.destroy();
    }

    /**
     * true paints the surface with Config.View.SURFACE_COLOR, and false makes it transparent so
     * video frames show.
     */
    private void setIdleColorMode(boolean setIdle) {
        int surfaceIdleColor = Color.TRANSPARENT;
        if (setIdle) {
            surfaceIdleColor = Config.View.SURFACE_COLOR;
        }
        mSurfaceView.setBackgroundColor(surfaceIdleColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Must come before super.onMeasure, which measures the child surface, so that
        // PlayerSurfaceView.onMeasure clamps against this pass's size.
        setMaxSurfaceSize(width, height);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (mEventBus != null) {
            mEventBus.post(new ControllerEvent.WindowFocusChanged(hasWindowFocus));
        }
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public boolean isSurfaceCreated() {
        return mSurfaceView.isSurfaceCreated();
    }

    public void setOnSurfaceCreated(Runnable onSurfaceCreated) {
        mSurfaceView.setOnSurfaceCreated(onSurfaceCreated);
    }

    public void resetSurfaceView() {
        mSurfaceView.resetSurfaceView();
    }

    public void setMaxSurfaceSize(int width, int height) {
        mSurfaceView.setMaxSurfaceSize(width, height);
    }

    public void setVideoSize(int width, int height) {
        mSurfaceView.setVideoSize(width, height);
    }

    public void toggleFitVideoToScreen() {
        mSurfaceView.toggleFitVideoToScreen();
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        // Posting only on change stops the FullscreenChanged round trip through onEventMainThread
        // from repeating for an unchanged value.
        boolean changed = mFullscreen != fullscreen;

        mFullscreen = fullscreen;

        if (changed && mEventBus != null) {
            mEventBus.post(new OverlayControllerEvent.FullscreenChanged(fullscreen));
        }
    }

    @Override
    public void onEventMainThread(ControllerEvent.ZoomAction event) {
        // Pinch open and close from ViewTouchListener arrive here.
        setFullscreen(event.isFullscreen());
    }

    @Override
    public void onEvent(PlayerEvent.StateChanged event) {
        // onEvent is delivered on the posting thread, which may not be the UI thread, so the
        // changes go through post().
        PlaybackState playbackState = event.getPlaybackState();

        // apply on the UI thread
        post(new ChangeKeepScreenOn(playbackState));
        post(new ChangeIdleColorMode(playbackState));
    }

    @Override
    public void onEventMainThread(ControllerEvent.DoubleTap event) {
        invalidate(); // redraw view
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        setImmersiveMode(event.isFullscreen());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setImmersiveMode(boolean immersive) {
        // Below HONEYCOMB nothing happens; from HONEYCOMB up to KITKAT, immersive only dims the
        // bars with LOW_PROFILE; KITKAT and later hide the navigation bar instead; false restores
        // SYSTEM_UI_FLAG_VISIBLE.
        int aboveMode = Build.VERSION.SDK_INT;

        if (aboveMode >= Build.VERSION_CODES.HONEYCOMB) {
            int visibilityFlag = View.SYSTEM_UI_FLAG_VISIBLE; // non-immersive
            if (immersive) {
                visibilityFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE; // immersive
                if (aboveMode >= Build.VERSION_CODES.KITKAT) {
                    // set flags if KitKat the least
                    visibilityFlag = View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
            }
            setSystemUiVisibility(visibilityFlag);
        }
    }

    // internal classes

    private abstract class StateRunnable implements Runnable {
        /**
         * Captured when the event arrives, so a queued runnable applies that state even if a newer
         * one follows.
         */
        private final PlaybackState mPlaybackState;

        private StateRunnable(PlaybackState playbackState) {
            mPlaybackState = playbackState;
        }

        protected final PlaybackState getPlaybackState() {
            return mPlaybackState;
        }
    }

    private final class ChangeKeepScreenOn extends StateRunnable {

        private ChangeKeepScreenOn(PlaybackState playbackState) {
            super(playbackState);
        }

        @Override
        public void run() {
            // The screen stays on for every state not reported as inactive.
            setKeepScreenOn(!getPlaybackState().isInactive());
        }
    }

    private final class ChangeIdleColorMode extends StateRunnable {

        private ChangeIdleColorMode(PlaybackState playbackState) {
            super(playbackState);
        }

        @Override
        public void run() {
            PlaybackState playbackState = getPlaybackState();
            // Prepared states clear the idle colour and idle states restore it, and any other
            // state leaves the colour as it was.
            if (playbackState.isPrepared()) {
                setIdleColorMode(false);
            } else if (playbackState.isIdle()) {
                setIdleColorMode(true);
            }
        }
    }

}
