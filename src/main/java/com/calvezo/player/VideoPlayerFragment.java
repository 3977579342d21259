package com.calvezo.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvezo.player.controller.BufferingController;
import com.calvezo.player.controller.Controller;
import com.calvezo.player.controller.HotkeyController;
import com.calvezo.player.controller.WatchTimeoutController;
import com.calvezo.player.controller.factory.ControllerFactory;
import com.calvezo.player.controller.factory.OverlayControllerFactory;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.PlaybackTimelineUpdater;
import com.calvezo.player.core.Player;
import com.calvezo.player.core.device.LocalOutputDevice;
import com.calvezo.player.core.device.OutputDevice;
import com.calvezo.player.core.factory.NativePlayerFactory;
import com.calvezo.player.core.factory.PlayerFactory;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Hosts the player view, creates players through a factory and owns the controllers; all of them
 * talk over the shared event bus.
 */
public class VideoPlayerFragment extends BaseFragment {

    private static final String TAG = Log.makeLogTag(VideoPlayerFragment.class);

    /** Data source which was set last time. */
    private DataSource mCurrentDataSource;

    /** Output device which was set last time. */
    private OutputDevice mCurrentOutputDevice;

    private PlayerView mPlayerView;
    private Player mPlayer;
    private PlayerFactory mPlayerFactory;
    private Controller mOverlayController;
    private ControllerFactory mOverlayControllerFactory;
    private PlaybackTimelineUpdater mTimelineUpdater;

    /** List of registered player controllers. */
    private final List<Controller> mControllerList = new LinkedList<Controller>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // create services which are used to manipulate player backend
        mTimelineUpdater = new PlaybackTimelineUpdater(getEventBus());
        // mPlayerView is already set here because onCreateView runs before onActivityCreated.
        mPlayerFactory = new NativePlayerFactory(this, mPlayerView, getEventBus(), mTimelineUpdater);

        // create and register all player controllers
        registerController(new BufferingController(getActivity(), mPlayerView, getEventBus()));
        // Gets the shared key press receiver, so key presses passed to this fragment reach
        // hotkeys.
        registerController(new HotkeyController(this, getEventBus(), mKeyPressReceiver));
        registerController(new WatchTimeoutController(this, getEventBus()));
    }

    /**
     * Register and attach new player controller to list.
     *
     * @param controller new controller to attach
     */
    protected void registerController(Controller controller) {
        mControllerList.add(controller);
    }

    /**
     * Destroy all registered controllers and remove it from list.
     */
    private void destroyControllers() {
        for (Controller controller : mControllerList) {
            controller.destroy();
        }
        mControllerList.clear();
    }

    @Override
    public void onDestroy() {
        try {
            // The player is released before the controllers and timeline updater go away, so late
            // player events do not reach destroyed objects.
            if (isReady()) {
                stopPlayback();
            }
        } catch (IllegalPlayerStateException e) {
            Log.wtf(TAG, e);
        }
        destroyControllers();
        if (mTimelineUpdater != null) {
            mTimelineUpdater.destroy();
            mTimelineUpdater = null;
        }
        mPlayerFactory = null;
        mCurrentDataSource = null;
        mCurrentOutputDevice = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayerView = new PlayerView(getActivity(), getEventBus());
        mPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // overlay controller factory is recreated on each view creation
        mOverlayControllerFactory = new OverlayControllerFactory(this, mPlayerView, getEventBus());
        // Builds the overlay for the new view; open() rebuilds it whenever a new player is
        // created.
        mOverlayController = mOverlayControllerFactory.createController();

        return mPlayerView;
    }

    @Override
    public void onDestroyView() {
        // The overlay controller is tied to the view, so it is destroyed together with the view,
        // not in onDestroy.
        if (mOverlayController != null) {
            mOverlayController.destroy();
        }
        mOverlayController = null;
        mOverlayControllerFactory = null;
        if (mPlayerView != null) {
            mPlayerView.destroy();
        }
        mPlayerView = null;
        super.onDestroyView();
    }

    /**
     * Resume last playback. If data source was not set before only a warning is logged.
     */
    public void open() {
        if (mCurrentDataSource == null) {
            Log.w(TAG, "Cannot resume, data source not found.");
            return;
        }
        open(mCurrentDataSource);
    }

    /**
     * Open data source with current device, see {@link #changeDevice(OutputDevice)}
     *
     * @param dataSource source to open
     */
    public void open(final DataSource dataSource) {
        if (mCurrentOutputDevice == null) {
            mCurrentOutputDevice = new LocalOutputDevice();
        }
        open(dataSource, mCurrentOutputDevice);
    }

    /**
     * Open data source and play it on specific output device. If the surface is not created yet,
     * opening is deferred until it is.
     *
     * @param dataSource source to open
     * @param outputDevice video output device
     */
    public void open(final DataSource dataSource, final OutputDevice outputDevice) {
        // save last used data source
        mCurrentDataSource = dataSource;
        // Source and device are saved before the surface check, so a deferred or later open()
        // still uses them.
        mCurrentOutputDevice = outputDevice;

        // reset last surface created callback
        mPlayerView.setOnSurfaceCreated(null);

        // check if surface was not created yet
        if (!mPlayerView.isSurfaceCreated()) {
            // The runnable captures this request's arguments, so it replays exactly this call when
            // the surface appears.
            mPlayerView.setOnSurfaceCreated(new Runnable() {
                @Override
                public void run() {
                    open(dataSource, outputDevice);
                }
            });
            Log.w(TAG, "Surface is no ready yet, wait for surface...");
            return;
        }

        // create new instance of player and connect video surface to it
        mPlayer = mPlayerFactory.createPlayer();

        // update controller listener, new player was created and controller listener should be updated
        mOverlayController = mOverlayControllerFactory.createController();

        // start playback
        mPlayer.open(dataSource);
    }

    /**
     * Change current playback device.
     *
     * @param outputDevice new device to assign for playback
     */
    public void changeDevice(final OutputDevice outputDevice) {
        mCurrentOutputDevice = outputDevice;
        // With no source yet, the device is only stored and is used by the next open.
        if (mCurrentDataSource != null) {
            open(mCurrentDataSource, mCurrentOutputDevice);
        }
    }

    /**
     * Change stream quality on player.
     *
     * @param quality new quality to set for player
     */
    public void changeQuality(Stream.StreamQuality quality) {
        // check data support if quality setting
        if (mCurrentDataSource == null || !(mCurrentDataSource instanceof QualityDataSource)) {
            Log.w(TAG, "Cannot change stream, data source not found or quality not supported.");
            return;
        }

        Log.i(TAG, "Change quality to: " + quality);

        // perform quality change
        QualityDataSource dataSource = (QualityDataSource) mCurrentDataSource;

        // dispatch event for overlay controller
        getEventBus().post(new OverlayControllerEvent.QualityChanged(quality));
        dataSource.setQuality(quality);

        // restore playback
        open();
    }

    /**
     * Get current data source used for playback.
     *
     * @return current data source or null if open was not performed
     */
    public DataSource getDataSource() {
        return mCurrentDataSource;
    }

    /**
     * Check if player is ready to perform actions.
     *
     * @return true if ready false otherwise, check if player and data source are not null
     */
    public boolean isReady() {
        // Both a player and a data source are needed; after onDestroy the source is null, so this
        // stays false.
        return mPlayer != null && mCurrentDataSource != null;
    }

    private void checkPlayerState() throws IllegalPlayerStateException {
        if (!isReady()) {
            throw new IllegalPlayerStateException("Player not ready for actions.");
        }
    }

    /**
     * Start playing media from player. The player should be previously configured.
     *
     * @throws IllegalPlayerStateException
     */
    public void play() throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.play();
    }

    /**
     * Check if playback could start.
     *
     * @return true if playback is waiting for start, false otherwise
     * @throws IllegalPlayerStateException
     */
    public boolean canPlay() throws IllegalPlayerStateException {
        checkPlayerState();
        return mPlayer.canPlay();
    }

    /**
     * Pause media and change state to paused, audio no longer will be replayed, for continue do
     * a play.
     *
     * @throws IllegalPlayerStateException
     */
    public void pause() throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.pause();
    }

    /**
     * Check if playback could be paused in current player state.
     *
     * @return true if playback could be paused or false otherwise
     * @throws IllegalPlayerStateException
     */
    public boolean canPause() throws IllegalPlayerStateException {
        checkPlayerState();
        return mPlayer.canPause();
    }

    /**
     * Toggle playback play/pause state on player. If player is disconnected (not ready) the method will cause an exception!
     *
     * @throws IllegalPlayerStateException
     */
    public void togglePlayPause() throws IllegalPlayerStateException {
        checkPlayerState();
        if (mPlayer.canPause()) {
            mPlayer.pause();
        } else if (mPlayer.canPlay()) {
            mPlayer.play();
        } else {
            Log.w(TAG, "Cannot play/pause on state: " + getPlaybackState());
        }
    }

    /**
     * Release the player unless it is already in IDLE state.
     *
     * @throws IllegalPlayerStateException
     */
    public void stopPlayback() throws IllegalPlayerStateException {
        checkPlayerState();
        // Release is skipped for an already idle player.
        if (mPlayer.getPlaybackState() != PlaybackState.IDLE) {
            mPlayer.release();
        }
    }

    /**
     * Set the player volume.
     *
     * @param volume volume level to set, from 0 (min) to 100 (max)
     * @throws IllegalPlayerStateException
     */
    public void setVolume(int volume) throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.setVolume(volume);
    }

    /**
     * Get current volume level.
     *
     * @return volume level from 0 (min) to 100 (max)
     * @throws IllegalPlayerStateException
     */
    public int getVolume() throws IllegalPlayerStateException {
        checkPlayerState();
        return mPlayer.getVolume();
    }

    /**
     * Mute volume, set volume to the minimum regardless of default, see {@link #setVolume(int)}.
     *
     * @throws IllegalPlayerStateException
     */
    public void muteVolume() throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.muteVolume();
    }

    /**
     * Seek to specific playback position in current playing file.
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @throws IllegalPlayerStateException
     */
    public void seekTo(int msec) throws IllegalPlayerStateException {
        checkPlayerState();
        mPlayer.seekTo(msec);
    }

    /**
     * Get timeline corresponding to player timing and current position.
     *
     * @return player timeline or an empty timeline if player is not ready
     */
    public PlaybackTimeline getPlaybackTimeline() {
        // Callers never get null; without a player they get an empty timeline.
        return isReady() ? mPlayer.getPlaybackTimeline() : new PlaybackTimeline();
    }

    /**
     * Change fullscreen mode of the player view.
     *
     * @param fullscreen fullscreen state
     */
    public void setFullscreen(boolean fullscreen) {
        if (mPlayerView != null) {
            mPlayerView.setFullscreen(fullscreen);
        }
    }

    /**
     * Check if player view is in fullscreen mode.
     *
     * @return fullscreen mode flag or false if view is not created
     */
    public boolean isFullscreen() {
        return mPlayerView != null && mPlayerView.isFullscreen();
    }
    /**
     * Check if player view surface is created.
     *
     * @return surface created state or false if view is not created
     */
    public boolean isSurfaceCreated() {
        return mPlayerView != null && mPlayerView.isSurfaceCreated();
    }

    /**
     * Get the current player state.
     *
     * @return player state or IDLE if player is not ready
     */
    public PlaybackState getPlaybackState() {
        // Callers never get null; without a player the state reads as IDLE.
        return isReady() ? mPlayer.getPlaybackState() : PlaybackState.IDLE;
    }
}
