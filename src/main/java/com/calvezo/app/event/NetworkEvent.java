package com.calvezo.app.event;

/**
 * Network events of the app.
 */
public abstract class NetworkEvent {

    /**
     * Fired when network connectivity changes.
     */
    public static class NetworkStateChanged extends NetworkEvent {
        /**
         * True when the device is connected after the change.
         */
        private final boolean mConnected;

        public NetworkStateChanged(boolean connected) {
            mConnected = connected;
        }

        public boolean isConnected() {
            return mConnected;
        }
    }
}
