package com.calvezo.player.controller.event;

import com.calvezo.player.core.event.EventListener;

/**
 * Listeners for controllers event bus communication.
 */
public interface ControllerEventListener extends EventListener {

    /**
     * Notifies that user tapped on some view.
     */
    interface Tap extends ControllerEventListener {

        /**
         * Delivered on the main thread, so handlers may touch views directly.
         */
        void onEventMainThread(final ControllerEvent.Tap event);
    }

    /**
     * Notifies that user performed double tap on some view.
     */
    interface DoubleTap extends ControllerEventListener {

        void onEventMainThread(final ControllerEvent.DoubleTap event);
    }

    /**
     * Notifies that user long-pressed some view.
     */
    interface LongPress extends ControllerEventListener {

        void onEventMainThread(final ControllerEvent.LongPress event);
    }

    /**
     * Notifies about {@link android.view.View#onWindowFocusChanged(boolean)}.
     */
    interface WindowFocusChanged extends ControllerEventListener {

        void onEventMainThread(final ControllerEvent.WindowFocusChanged event);
    }

    /**
     * Notifies about {@link android.view.View.OnSystemUiVisibilityChangeListener}.
     */
    interface SystemUiVisibilityChange extends ControllerEventListener {

        /**
         * Delivered on the main thread with the raw visibility flags.
         */
        void onEventMainThread(final ControllerEvent.SystemUiVisibilityChange event);
    }

    /**
     * Notifies that zoom action was clicked.
     */
    interface ZoomAction extends ControllerEventListener {

        /**
         * Delivered on the main thread with the mode at click time.
         */
        void onEventMainThread(final ControllerEvent.ZoomAction event);
    }
}
