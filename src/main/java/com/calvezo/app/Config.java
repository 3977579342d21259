package com.calvezo.app;

/**
 * Build-time switches of the app (the player library has its own Config).
 */
public abstract class Config {

    /**
     * Video on demand.
     */
    public static abstract class Demand {
        /** Play TEST_VIDEO_STUB_URL in place of every VOD stream. */
        public static final boolean USE_TEST_VIDEO_STUB = false;
        /**
         * Set together with USE_TEST_VIDEO_STUB above; it is null while that switch is off.
         */
        public static final String TEST_VIDEO_STUB_URL = null;
    }
}
