package com.calvezo.mediaplayer;

/**
 * A listener, that reports about state changes.
 */
public interface IOnMediaStateChangedListener {

    /**
     * Notifies the listener about the state change.
     *
     * @param state The changed state.
     */
    void onMediaStateChanged(final AState state);

}
