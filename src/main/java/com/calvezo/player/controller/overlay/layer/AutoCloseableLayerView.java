/*
 * Base for overlay layers that hide themselves after a period without touches. Showing or touching
 * the layer starts or restarts a delayed message, and hiding or destroying it cancels the message.
 * When the message fires during playback, a Close event goes out on the EventBus. The timer lives
 * in a static Handler that holds the fragment and bus only weakly, so a pending message does not
 * keep them alive.
 */
package com.calvezo.player.controller.overlay.layer;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.calvezo.player.Config;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public abstract class AutoCloseableLayerView extends LayerView {

    private final AutoCloseHandler mAutoCloseHandler;

    /**
     * Constructs LayerView with basic properties.
     *
     * @param fragment player
     * @param eventBus player event bus
     */
    public AutoCloseableLayerView(VideoPlayerFragment fragment, EventBus eventBus) {
        super(fragment.getActivity());
        mAutoCloseHandler = new AutoCloseHandler(fragment, eventBus);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept sees every touch headed for a child, so any touch in the layer restarts the
        // countdown; the super result is returned so children still get the touch.
        updateCloseTimeout();
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Gets total amount of time to automatically hide the controls,
     * {@link Config.OverlayController#SHOW_TIMEOUT} or negative value of unlimited.
     *
     * @return total amount of time to automatically hide the controls
     *
     * @see #mAutoCloseHandler
     */
    protected int getCloseTimeout() {
        // Subclasses override this to change the delay; a negative value turns auto-close off,
        // while zero schedules an immediate close.
        return Config.OverlayController.SHOW_TIMEOUT;
    }

    private void updateCloseTimeout() {
        int timeout = getCloseTimeout();
        if (timeout >= 0) {
            mAutoCloseHandler.requestClose(timeout);
        }
    }

    @Override
    public void onShow() {
        // refresh timeout close
        updateCloseTimeout();
    }

    @Override
    public void onHide() {
        // remove timeout close
        mAutoCloseHandler.resetClose();
    }

    @Override
    public void onDestroy() {
        // remove timeout close
        mAutoCloseHandler.resetClose();
    }

    /**
     * Static, and holding weak references, so queued messages keep no link to the view, fragment
     * or bus; the no-argument Handler constructor binds to the Looper of the thread that builds
     * the view.
     */
    static class AutoCloseHandler extends Handler {

        private static final int AUTO_CLOSE = 0;

        private final WeakReference<VideoPlayerFragment> mPlayerFragment;
        private final WeakReference<EventBus> mEventBus;

        public AutoCloseHandler(VideoPlayerFragment fragment, EventBus eventBus) {
            super();
            mPlayerFragment = new WeakReference<>(fragment);
            mEventBus = new WeakReference<>(eventBus);
        }

        public void requestClose(int timeout) {
            // Dropping every pending message first keeps at most one close queued; with a 3000 ms
            // timeout, a touch at 2000 ms moves the close from 3000 to 5000 ms.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(AUTO_CLOSE, timeout);
        }

        public void resetClose() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            final VideoPlayerFragment fragment = mPlayerFragment.get();
            final EventBus eventBus = mEventBus.get();
            // If the fragment or bus is gone or playback is not playing, nothing is posted and
            // nothing is rescheduled, so the layer stays until the next touch or show.
            if (fragment != null && eventBus != null
                    && fragment.getPlaybackState().isPlaying()) {
                resetClose();
                eventBus.post(new OverlayControllerEvent.Close());
            }
        }
    }
}
