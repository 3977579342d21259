package com.calvezo.app.mediaplayer;

import android.support.v7.media.MediaRouter;

import com.calvezo.app.upnp.OutputDeviceManager;

/**
 * Base remote player whose volume calls work only when the selected media route plays remotely.
 */
public abstract class AMediaPlayerRemote implements IMediaPlayer {

    /**
     * The interface to define a listener for playback error events.
     */
    public interface IOnErrorListener {

        /**
         * The method to handle playback error events.
         * @param mediaPlayer the associated {@link AMediaPlayerRemote} object.
         * @param exception the {@link MediaPlayerException} object with the description of error.
         */
        void onError(final AMediaPlayerRemote mediaPlayer, final MediaPlayerException exception);
    }

    /**
     * The interface to define a listener for data source prepared event.
     */
    public interface IOnPreparedListener {

        /**
         * The method to handle prepared event.
         * @param mediaPlayer the associated {@link AMediaPlayerRemote} object.
         */
        void onPrepared(final AMediaPlayerRemote mediaPlayer);
    }

    @Override
    public int adjustVolume(int direction) {
        // Returns 0 with no route or a local route, and the device is not contacted.
        return checkSelectedRoute() ? OutputDeviceManager.getInstance().adjustVolume(direction) : 0;
    }

    @Override
    public int getVolume() {
        // Returns 0 when the selected route is not remote.
        return checkSelectedRoute()
                ? OutputDeviceManager.getInstance().getVolume(1)
                : 0;
    }

    @Override
    public void setVolume(int volume) {
        // Without a remote route the call is silently ignored.
        if (checkSelectedRoute()) {
            OutputDeviceManager.getInstance().setVolume(volume);
        }
    }

    private boolean checkSelectedRoute() {
        MediaRouter.RouteInfo route = OutputDeviceManager.getInstance().getSelectedRoute();
        // A null route counts as not remote.
        return route != null && route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
    }

}
