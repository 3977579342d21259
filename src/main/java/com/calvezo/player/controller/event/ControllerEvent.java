package com.calvezo.player.controller.event;

/**
 * Event model for controllers event bus communication.
 */
public abstract class ControllerEvent {

    /**
     * Occurs when any system UI visibility change is received.
     * @see android.view.View#setOnSystemUiVisibilityChangeListener(android.view.View.OnSystemUiVisibilityChangeListener) .
     */
    public static final class SystemUiVisibilityChange extends ControllerEvent {

        /**
         * Raw flags as given by the system UI visibility listener.
         */
        private final int mVisibility;

        public SystemUiVisibilityChange(final int visibility) {
            mVisibility = visibility;
        }

        /**
         * Returns the new UI visibility state.
         * @return visibility
         */
        public int getVisibility() {
            return mVisibility;
        }
    }

    /**
     * Occurs when window focus is changed.
     * @see android.view.View#onWindowFocusChanged(boolean) .
     */
    public static final class WindowFocusChanged extends ControllerEvent {

        /**
         * Last focus state reported by the window.
         */
        private final boolean mHasFocused;

        public WindowFocusChanged(final boolean hasFocused) {
            mHasFocused = hasFocused;
        }

        /**
         * Checks if window focused.
         * @return true if window focused
         */
        public boolean isFocused() {
            return mHasFocused;
        }
    }

    /**
     * Occurs when the view was tapped.
     */
    public static final class Tap extends ControllerEvent {
    }

    /**
     * Occurs when the view was tapped twice in a row.
     */
    public static final class DoubleTap extends ControllerEvent {
    }

    /**
     * Occurs when the view was long-pressed.
     */
    public static final class LongPress extends ControllerEvent {
    }

    /**
     * Occurs when zoom action clicked.
     */
    public static final class ZoomAction extends ControllerEvent {

        /**
         * Mode at the moment the zoom action was clicked.
         */
        private final boolean mIsFullscreen;

        public ZoomAction(final boolean isFullscreen) {
            mIsFullscreen = isFullscreen;
        }

        /**
         * Checks player mode.
         * @return true if fullscreen mode is active
         */
        public boolean isFullscreen() {
            return mIsFullscreen;
        }
    }
}
