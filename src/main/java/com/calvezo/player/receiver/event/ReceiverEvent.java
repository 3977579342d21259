package com.calvezo.player.receiver.event;

import android.view.KeyEvent;

/**
 * Base class for player's receiver system events.
 */
public abstract class ReceiverEvent {

    /**
     * Fired when network connectivity changes.
     */
    public static class NetworkStateChanged extends ReceiverEvent {

        private final boolean mConnected;

        public NetworkStateChanged(boolean connected) {
            mConnected = connected;
        }

        /**
         * @return true if network is connected, false if not
         */
        public boolean isConnected() {
            return mConnected;
        }

    }

    /**
     * Fired when user press key on device (same time when key belongs to this application).
     */
    public static class KeyPress extends ReceiverEvent {

        private final KeyEvent mKeyEvent;

        public KeyPress(KeyEvent keyEvent) {
            mKeyEvent = keyEvent;
        }

        public KeyEvent getKeyEvent() {
            return mKeyEvent;
        }

    }

    /**
     * Fired when user press Play or Pause buttons.
     */
    public static final class PlayPauseKeyPress extends KeyPress {

        public PlayPauseKeyPress(KeyEvent keyEvent) {
            super(keyEvent);
        }

    }

    /**
     * Fired when user change volume.
     */
    public static final class VolumeChanged extends ReceiverEvent {

        private final int mVolume;

        /**
         * Values are never negative; negative readings are dropped before this is built.
         */
        public VolumeChanged(int volume) {
            mVolume = volume;
        }

        public int getVolume() {
            return mVolume;
        }

    }

    /**
     * Fired when user press one of the close keys (stop, next, previous, close, eject, end call).
     */
    public static final class CloseKeyPress extends KeyPress {

        public CloseKeyPress(KeyEvent keyEvent) {
            super(keyEvent);
        }

    }

    /**
     * Fired when user change volume by device button.
     */
    public static final class VolumeUpKeyPress extends KeyPress {

        public VolumeUpKeyPress(KeyEvent keyEvent) {
            super(keyEvent);
        }

    }

    /**
     * Fired when user change volume by device button.
     */
    public static final class VolumeDownKeyPress extends KeyPress {

        public VolumeDownKeyPress(KeyEvent keyEvent) {
            super(keyEvent);
        }

    }

    /**
     * Fired when user press mute key.
     */
    public static final class MuteKeyPress extends KeyPress {
        public MuteKeyPress(KeyEvent keyEvent) {
            super(keyEvent);
        }
    }

    /**
     * Fired when user press rewind key.
     */
    public static final class RewindKeyPress extends KeyPress {
        public RewindKeyPress(KeyEvent keyEvent) {
            super(keyEvent);
        }
    }

    /**
     * Fired when user press record key.
     */
    public static final class RecordKeyPress extends KeyPress {
        public RecordKeyPress(KeyEvent keyEvent) {
            super(keyEvent);
        }
    }

    /**
     * Fired when device keyguard disappear.
     */
    public static class KeyGuardGone extends ReceiverEvent{}

    /**
     * No producer of OnStart or OnStop appears among these receivers.
     */
    public static class OnStart extends ReceiverEvent{}

    public static class OnStop extends ReceiverEvent{}

}
