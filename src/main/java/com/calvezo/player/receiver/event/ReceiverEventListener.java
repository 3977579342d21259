package com.calvezo.player.receiver.event;

import com.calvezo.player.core.event.EventListener;

/**
 * Listeners for player's events related with receiver system events.
 */
public interface ReceiverEventListener extends EventListener {

    /**
     * Called when network connectivity changes.
     */
    interface NetworkStateChanged extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.NetworkStateChanged event);
    }

    /**
     * Called when user press key on device (same time when key belongs to this application).
     */
    interface KeyPress extends ReceiverEventListener {
        /**
         * The parameter type also matches the key press subclasses, so this listener may receive
         * every specific key event as well.
         */
        void onEventMainThread(ReceiverEvent.KeyPress event);
    }

    /**
     * Called when user press Play or Pause buttons.
     */
    interface PlayPauseKeyPress extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.PlayPauseKeyPress event);
    }

    /**
     * Called when user change volume.
     */
    interface VolumeChanged extends ReceiverEventListener {
        /**
         * Fires only for new music stream volume values, not for every volume key press.
         */
        void onEventMainThread(ReceiverEvent.VolumeChanged event);
    }

    /**
     * Called when user press one of the close keys.
     */
    interface CloseKeyPress extends ReceiverEventListener {
        /**
         * Close keys include stop, next, previous, close, eject and end call, all mapped to this
         * one event.
         */
        void onEventMainThread(ReceiverEvent.CloseKeyPress event);
    }

    /**
     * Called when user change volume.
     */
    interface VolumeUpKeyPress extends ReceiverEventListener {
        /**
         * Posted even when volume keys are not ignored, so the system may change volume as well.
         */
        void onEventMainThread(ReceiverEvent.VolumeUpKeyPress event);
    }

    /**
     * Called when user change volume.
     */
    interface VolumeDownKeyPress extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.VolumeDownKeyPress event);
    }

    /**
     * Called when user press mute key.
     */
    interface MuteKeyPress extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.MuteKeyPress event);
    }

    /**
     * Called when user press rewind key.
     */
    interface RewindKeyPress extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.RewindKeyPress event);
    }

    /**
     * Called when user press record key.
     */
    interface RecordKeyPress extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.RecordKeyPress event);
    }

    /**
     * Called when keyguard disappear.
     */
    interface KeyGuardGone extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.KeyGuardGone event);
    }

    interface OnStart extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.OnStart event);
    }

    interface OnStop extends ReceiverEventListener {
        void onEventMainThread(ReceiverEvent.OnStop event);
    }

}
