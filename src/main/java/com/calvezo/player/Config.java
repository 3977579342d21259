package com.calvezo.player;

import android.graphics.Color;

public abstract class Config {

    /**
     * Log tag shared by the player classes.
     */
    public static final String TAG = "FPlayer";

    /**
     * Controllers configuration.
     */
    public static abstract class OverlayController {
        /** Hide Controllers automatically after this timeout. */
        public static int SHOW_TIMEOUT = 3000;

        /** Display animations on overlay controllers. */
        public static boolean CONTROLS_ANIMATION_ENABLED = true;
    }

    /**
     * View configuration.
     */
    public static abstract class View {
        /** Color used for player background. */
        public static int BACKGROUND_COLOR = Color.BLACK;
        /** Color used for player surfaces. */
        public static int SURFACE_COLOR = Color.BLACK;
    }

    /**
     * Player configuration.
     */
    public static abstract class Player {
        /** Change stream quality when a playback error occurs. */
        public static boolean CHANGE_STREAM_QUALITY_ON_ERROR = true;
    }

    /**
     * Configuration for local player.
     */
    public static abstract class LocalPlayer extends Player {
        /** Wait for network connection in case of a internet connection lost. */
        public static int WAIT_FOR_NETWORK_CONNECTION = 5000;

        /** Wait before player change, in milliseconds. */
        public static int WAIT_BEFORE_PLAYER_CHANGE_MS = 1000;

        /**
         * Lower bound of the volume range, 0 to 100 inclusive.
         */
        public static final int MIN_VOLUME_LEVEL = 0;
        /** This volume level set when volume has maximum value. */
        public static final int MAX_VOLUME_LEVEL = 100;
    }

    /**
     * Configuration for Java native player.
     */
    public static abstract class NativePlayer extends LocalPlayer {
        /** Count of player retries if video error occurs. */
        public static int ERROR_RETRY_COUNT = 3;
    }
}
