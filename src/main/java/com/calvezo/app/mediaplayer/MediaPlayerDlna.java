/*
 * Plays a media item on the remote renderer that the DLNA output device controller currently
 * selects, turning each player call into an asynchronous remote command. setDataSource must run
 * first: it builds the item and serves local files through a private HTTP address. prepareAsync
 * then waits for the control point future, attaches a remote player bound to the renderer and
 * fires the prepared listener. Command failures and controller errors all reach the error listener
 * as ConnectionLostException, while isPlaying, getDuration and the other getters read the state
 * aggregator handed to the remote player. Wake and Wi-Fi locks are taken in prepareAsync and
 * dropped in release.
 */
package com.calvezo.app.mediaplayer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.dlna.DlnaDeviceController;
import com.calvezo.app.upnp.IOutputDeviceControllerListener;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.MediaServerHelper;
import com.calvezo.mediaplayer.DurationState;
import com.calvezo.mediaplayer.LoopingState;
import com.calvezo.mediaplayer.MediaStateAggregator;
import com.calvezo.mediaplayer.PlayingState;
import com.calvezo.mediaplayer.PositionState;
import com.calvezo.upnp.controller.main.Dlna;
import com.calvezo.upnp.model.config.DlnaConfig;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.upnp.model.didl.ResExt;
import com.calvezo.upnp.model.didl.VideoItemBuilder;
import com.calvezo.upnp.model.renderer.ICallback;
import com.calvezo.upnp.model.renderer.IRemotePlayerUpnp;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.support.model.item.Item;

/**
 * Media player implementation for remote device and DLNA protocol.
 */
public class MediaPlayerDlna extends AMediaPlayerRemote {

    private static final String TAG = MediaPlayerDlna.class.getName();

    private DlnaDeviceController mDlnaDeviceController;
    private IUpnpDevice mDevice;
    private AMediaPlayerRemote.IOnErrorListener mOnErrorListener;
    private AMediaPlayerRemote.IOnPreparedListener mOnPreparedListener;
    /**
     * Created once in the constructor and shared with every remote player built later; the getters
     * treat a null aggregator as unknown state.
     */
    private volatile MediaStateAggregator mRendererStateAggregator;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Start offset in milliseconds from the data source; it is applied by a seek after the first
     * successful start command, then cleared.
     */
    private int mStartTime;
    /**
     * Current data source.
     */
    private Item mDataSource;
    /**
     * Remote renderer player.
     */
    private IRemotePlayerUpnp mRemotePlayer;
    /**
     * Media player is dirty flag;
     */
    private volatile boolean mDirty;

    /**
     * Helps to handle HTTP server.
     */
    private final MediaServerHelper mMediaServerHelper;

    /**
     * Listener to DLNA output device.
     */
    private final IOutputDeviceControllerListener mDlnaControllerListener;

    /**
     * Shared by stop, pause and seekTo, whose successes need no handling.
     */
    private final CommandFailureHandlingCallback mCommandFailureHandlingCallback;

    /**
     * Creates a new instance of the {@link MediaPlayerDlna} class.
     *
     * @param context is an activity context.
     */
    public MediaPlayerDlna(Context context) {
        Preconditions.checkNotNull(context, "Context may not be null!");
        initLocks();
        mRendererStateAggregator = Dlna.getInstance().getFactory().createRendererState();
        mMediaServerHelper = new MediaServerHelper(context);
        // Registered with the controller in prepareAsync and removed in release, so controller
        // errors surface as a lost connection.
        mDlnaControllerListener = new IOutputDeviceControllerListener() {
            @Override
            public void onError(String message) {
                notifyOnErrorListener(new MediaPlayerException
                        .ConnectionLostException("Connection with remote renderer has been lost!"));
            }
        };
        mCommandFailureHandlingCallback = new CommandFailureHandlingCallback();
    }

    /**
     * Attaches current renderer to this media player.
     *
     * @param controlPoint is a DLNA control point.
     */
    private void attachRemotePlayer(ControlPoint controlPoint) {
        // With no renderer selected, only the device is forgotten: the existing remote player is
        // kept and its state updater is not restarted.
        IUpnpDevice renderer = mDlnaDeviceController.getRenderer();
        if (renderer == null) {
            if (mDevice != null) {
                Log.i(TAG, "Current renderer has been removed.");
                mDevice = null;
            }
            return;
        }
        // A new remote player is built only when none exists or the renderer changed; otherwise
        // the current one is reused and only its updater is restarted.
        if (mDevice == null
                || mRendererStateAggregator == null
                || mRemotePlayer == null
                || !mDevice.equals(renderer)) {
            // The replaced player's updater is stopped so it no longer runs alongside the new
            // player on the same aggregator.
            if (mRemotePlayer != null) {
                mRemotePlayer.stopStateUpdater();
            }
            mDevice = renderer;
            mRemotePlayer = Dlna.getInstance().getFactory().createRemotePlayer(
                    controlPoint, mDevice, mRendererStateAggregator);
            // On failure this returns before updateFull and startStateUpdater, leaving no updater
            // running.
            if (mRendererStateAggregator == null || mRemotePlayer == null) {
                Log.e(TAG, "Fail to create renderer command and/or state.");
                return;
            }

            mRemotePlayer.updateFull();
        }
        if (mRemotePlayer != null) {
            mRemotePlayer.startStateUpdater();
        }
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        // Does not block; the prepared listener is called later from the control point callback.
        prepareAsync();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Requires setDataSource first; otherwise checkNotNull throws NullPointerException.
        Preconditions.checkNotNull(mDataSource, "Data source must not be null!");
        // Locks are taken before the checks below, so they stay held after an early error return
        // until release is called.
        setLocks(true);
        mDlnaDeviceController = OutputDeviceManager.getInstance().getOutputDeviceController(
                DlnaDeviceController.class);
        if (mDlnaDeviceController == null) {
            notifyOnErrorListener(new MediaPlayerException
                    .ConnectionLostException("DLNA controller is not connected!"));
            return;
        }
        ListenableFuture<ControlPoint> controlPointFuture = mDlnaDeviceController.getControlPointFuture();
        if (controlPointFuture == null) {
            notifyOnErrorListener(new MediaPlayerException
                    .ConnectionLostException("Control point is not initialized!"));
            return;
        }
        mDlnaDeviceController.addListener(mDlnaControllerListener);
        // A null control point is routed to onFailure, so both cases report the same error and
        // skip doPrepare.
        Futures.addCallback(controlPointFuture, new FutureCallback<ControlPoint>() {
            @Override
            public void onSuccess(ControlPoint result) {
                if (result == null) {
                    onFailure(new MediaPlayerException
                            .ConnectionLostException("Failed to init a control point!"));
                    return;
                }
                doPrepare(result);
            }
            @Override
            public void onFailure(Throwable thrown) {
                notifyOnErrorListener(new MediaPlayerException
                        .ConnectionLostException("Failed to init a control point!"));
            }
        });
    }

    @Override
    public void start() {
        if (mRemotePlayer == null) {
            notifyOnErrorListener(new MediaPlayerException
                    .ConnectionLostException("Connection with remote renderer has been lost!"));
            return;
        }
        // With no known playing state the default STOP is used, so the item is loaded.
        PlayingState playingState = mRendererStateAggregator.getState(PlayingState.class,
                new Callable<PlayingState>() {
            @Override
            public PlayingState call() throws Exception {
                return new PlayingState(PlayingState.State.STOP);
            }
        });

        // Extends the failure handler so errors are still reported, while success applies the
        // start offset once. Example: a start time of 30000 makes the first successful load seek
        // to 30000 and reset the offset to 0, so a later resume from PAUSE does not seek again.
        CommandFailureHandlingCallback callback = new CommandFailureHandlingCallback() {
            @Override
            public void onSuccess(Void result) {
                if (mStartTime > 0) {
                    seekTo(mStartTime);
                    mStartTime = 0;
                }
            }
        };

        // Only PAUSE resumes; any other state, PLAY included, loads the item again.
        if (playingState.getValue() == PlayingState.State.PAUSE) {
            mRemotePlayer.start().setResultCallback(callback);
        } else {
            mRemotePlayer.load(mDataSource).setResultCallback(callback);
        }
    }

    @Override
    public void stop() {
        if ( mRemotePlayer == null ) {
            notifyOnErrorListener(new MediaPlayerException
                    .ConnectionLostException("Connection with remote renderer has been lost!"));
            return;
        }
        mRemotePlayer.stop().setResultCallback(mCommandFailureHandlingCallback);
    }

    @Override
    public void pause() {
        if ( mRemotePlayer == null ) {
            notifyOnErrorListener(new MediaPlayerException
                    .ConnectionLostException("Connection with remote renderer has been lost!"));
            return;
        }
        mRemotePlayer.pause().setResultCallback(mCommandFailureHandlingCallback);
    }

    @Override
    public void seekTo(int ms) {
        // Unlike stop and pause, seeking also requires the aggregator; ms is passed to the
        // renderer unchanged.
        if (mRendererStateAggregator == null || mRemotePlayer == null) {
            notifyOnErrorListener(new MediaPlayerException
                    .ConnectionLostException("Connection with remote renderer has been lost!"));
            return;
        }
        mRemotePlayer.seek(ms).setResultCallback(mCommandFailureHandlingCallback);
    }

    @Override
    public void release() {
        // Remote player and device are kept, so a later prepareAsync on the same renderer reuses
        // the player and just restarts its updater.
        if (mDlnaDeviceController != null) {
            mDlnaDeviceController.removeListener(mDlnaControllerListener);
        }

        if (mRemotePlayer != null) {
            mRemotePlayer.stopStateUpdater();
        }

        // Called even when only public URLs were played and no server was started.
        mMediaServerHelper.stopMediaServer();
        setLocks(false);
    }

    /**
     * Has no effect: data source, start offset and remote player stay as they are.
     */
    @Override
    public void reset() {
    }

    @Override
    public void setDataSource(final DataSource dataSource) throws IOException {
        if (dataSource == null) {
            throw new UnsupportedDataException("Data source cannot be null and must contain valid URI.");
        }
        String path = dataSource.getUri().toString();
        long size;
        String id;
        ResExt.UriType uriType;

        if (FileUtils.isLocalPath(path)) {
            mMediaServerHelper.startMediaServer();
            size = new File(path).length();
            id = "p-" + path;
            path = "http://" + mMediaServerHelper.getMediaServer().getAddress() + "/" + id;
            uriType = ResExt.UriType.PRIVATE;
        } else {
            // Remote URIs are passed to the renderer as is, with unknown size given as
            // Long.MAX_VALUE and a fixed id.
            size = Long.MAX_VALUE;
            id = "url";
            uriType = ResExt.UriType.PUBLIC;
        }

        // Without an art URI an empty URI is passed to the builder instead of null.
        URI artUri = URI.create((dataSource != null && dataSource.getArtUri() != null)
                ? dataSource.getArtUri().toString() : "");

        mStartTime = dataSource.getStartTime();

        mDataSource = new VideoItemBuilder(id, path, size,
                DlnaConfig.ProtocolInfo.DEFAULT_PROTOCOL_INFO)
                    .setTitle(dataSource.getTitle())
                    .setCreator(dataSource.getCreator())
                    .setArtUri(artUri)
                    .setUriType(uriType)
                    .create();
    }

    /**
     * Initializes internal locks.
     */
    private void initLocks() {
        // Uses the application instance instead of the constructor's context.
        Context context = CalveZoTV.getInstance();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaPlayerDlnaWakeLock");
        // Not reference counted, so one release frees the lock however many times it was acquired.
        mWakeLock.setReferenceCounted(false);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Full Wi-Fi mode keeps the network up while the renderer streams from this device.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaPlayerDlnaWifiLock");
        mWifiLock.setReferenceCounted(false);
    }

    /**
     * Sets/releases internal locks.
     *
     * @param enable is true to enable locks, disable otherwise.
     */
    private void setLocks(boolean enable) {
        // The isHeld checks make repeated enable or disable calls harmless.
        if (enable) {
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
                Log.d(TAG, "Wake lock acquired.");
            }
            if (mWifiLock != null && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
                Log.d(TAG, "Wifi lock acquired.");
            }
        } else {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                Log.d(TAG, "Wake lock released.");
            }
            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
                Log.d(TAG, "Wifi lock realeased.");
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Missing aggregator or missing state yields false here and -1 in getDuration and
        // getCurrentPosition, for example before the renderer has reported a duration.
        return (mRendererStateAggregator == null
                || mRendererStateAggregator.getState(PlayingState.class) == null)
                ? false : mRendererStateAggregator.getState(PlayingState.class).getValue() == PlayingState.State.PLAY;
    }

    @Override
    public boolean isLooping() {
        return (mRendererStateAggregator == null
                || mRendererStateAggregator.getState(LoopingState.class) == null)
                ? false : mRendererStateAggregator.getState(LoopingState.class).getValue().booleanValue();
    }

    @Override
    public int getDuration() {
        return (mRendererStateAggregator == null
                || mRendererStateAggregator.getState(DurationState.class) == null)
                ? -1 : mRendererStateAggregator.getState(DurationState.class).getValue().intValue();
    }

    @Override
    public int getCurrentPosition() {
        return (mRendererStateAggregator == null
                || mRendererStateAggregator.getState(PositionState.class) == null)
                ? -1 : mRendererStateAggregator.getState(PositionState.class).getValue().intValue();
    }

    @Override
    public boolean isDirty() {
        // Only stored for callers; nothing here reads it.
        return mDirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public void setOnErrorListener(AMediaPlayerRemote.IOnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Notifies error listener about device error.
     */
    private void notifyOnErrorListener(MediaPlayerException exception) {
        // Logged even when no error listener is set.
        Log.e(TAG, "DLNA media player error: " + exception.getMessage());
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, exception);
        }
    }

    public void setOnPreparedListener(AMediaPlayerRemote.IOnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Prepares DLNA device: attaches remote player and notifies the prepared listener.
     *
     * @param controlPoint is a control point.
     */
    private void doPrepare(ControlPoint controlPoint) {
        // The prepared listener fires even if no renderer was attached; later commands then report
        // a lost connection because no remote player exists.
        attachRemotePlayer(controlPoint);
        notifyOnPreparedListener();
    }

    /**
     * Notifies a listener about on prepared event.
     */
    private void notifyOnPreparedListener() {
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
    }

    /**
     * Class handles command failures for the DLNA player.
     */
    private class CommandFailureHandlingCallback implements ICallback<Void> {
        @Override
        public void onSuccess(Void result) {
            // legal-to-leave-empty
        }

        @Override
        public void onFailure(Throwable t) {
            // Any remote command failure is treated as a lost connection, whatever the cause.
            notifyOnErrorListener(new MediaPlayerException
                    .ConnectionLostException("Connection with remote renderer has been lost!"));
        }
    }
}
