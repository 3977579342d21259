/*
 * Plays media on a Chromecast receiver through the Cast RemoteMediaPlayer while exposing the
 * player interface inherited from AMediaPlayerRemote. setDataSource must run first: it builds the
 * MediaInfo, serving local paths through a local media server. prepareAsync then waits for the
 * device controller's GoogleApiClient future, doPrepare attaches a RemoteMediaPlayer and requests
 * status, and onPlayerAttached loads the media and fires the prepared listener. EventBus events
 * for connection suspend, restore and receiver stop detach or reattach the player's message
 * callbacks. Every failure reaches the single error listener as a MediaPlayerException, and
 * release undoes the registrations.
 */
package com.calvezo.app.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.calvezo.app.chromecast.ChromecastDeviceController;
import com.calvezo.app.upnp.IOutputDeviceControllerListener;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.MediaServerHelper;
import com.calvezo.mediaplayer.MediaStateAggregator;
import com.calvezo.mediaplayer.PositionState;
import com.calvezo.util.FileUtils;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.Callable;

public class MediaPlayerChromecast extends AMediaPlayerRemote {

    public static abstract class ReceiverEvent {
        public static class ReceiverStoppedEvent {}
    }

    /**
     * These events and ReceiverStoppedEvent reach this player through the onEventMainThread
     * handlers, which only receive them after prepareAsync has registered it on the default
     * EventBus.
     */
    public static abstract class ConnectionEvent {

        public static class ConnectionSuspendedEvent {
            private int cause;

            public ConnectionSuspendedEvent(int cause) {
                this.cause = cause;
            }

            public int getCause() {
                return cause;
            }
        }

        public static class ConnectionRestoredEvent {
            private Bundle connectionHint;

            public ConnectionRestoredEvent(Bundle connectionHint) {
                this.connectionHint = connectionHint;
            }

            public Bundle getConnectionHint() {
                return connectionHint;
            }
        }
    }

    private static final String TAG = MediaPlayerChromecast.class.getName();

    private final EventBus mEventBus;
    private final MediaStateAggregator mMediaStateAggregator;
    private final MediaServerHelper mMediaServerHelper;

    private GoogleApiClient mApiClient;
    private ChromecastDeviceController mChromecastDeviceController;
    /**
     * Null whenever no remote player is attached. In that case start, stop, pause and seekTo
     * silently do nothing, and duration and position read as 0.
     */
    private volatile RemoteMediaPlayer mMediaPlayer;
    /**
     * Forwards controller errors to the error listener as connection-lost errors. prepareAsync
     * adds it to the controller and release removes it.
     */
    private final IOutputDeviceControllerListener mChromecastControllerListener;
    private MediaInfo mMediaInfo;
    private IOnPreparedListener mOnPreparedListener;
    private IOnErrorListener mOnErrorListener;
    /**
     * Set only by a suspension, so a restore event that arrives without a prior suspension does
     * not reattach anything.
     */
    private boolean mWaitingForReconnect;
    private boolean mDirty;
    /**
     * The position passed to the next load. It is taken from the data source and reset to 0 as
     * soon as that load has been issued.
     */
    private int mStartTime;

    public MediaPlayerChromecast(Context context) {
        Preconditions.checkNotNull(context, "Specified context may not be null!");
        mEventBus = EventBus.getDefault();
        mMediaStateAggregator = new MediaStateAggregator();
        mChromecastControllerListener = new IOutputDeviceControllerListener() {
            @Override
            public void onError(String description) {
                notifyOnErrorListener(new MediaPlayerException.ConnectionLostException(description));
            }
        };
        mMediaServerHelper = new MediaServerHelper(context);
    }

    // Remote connection events

    public void onEventMainThread(ConnectionEvent.ConnectionSuspendedEvent event) {
        // temporarily lost cast API connection.. detach media player
        // and wait for connection to get restored
        RemoteMediaPlayer player = mMediaPlayer;
        // detachMediaPlayer removes the namespace callbacks but also clears mMediaPlayer, which is
        // why the reference is copied into a local first.
        detachMediaPlayer();
        // The same player is kept so that a restore can reattach it.
        mMediaPlayer = player;
        mWaitingForReconnect = true;
    }

    public void onEventMainThread(ConnectionEvent.ConnectionRestoredEvent event) {
        // check whether we're waiting for reconnection
        if (mWaitingForReconnect) {
            // The flag is cleared first, so repeated restore events are ignored until another
            // suspension sets it again.
            mWaitingForReconnect = false;
            // check if the application is no longer running
            Bundle connectionHint = event.getConnectionHint();
            if ((connectionHint != null) && connectionHint
                    .getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                Log.d(TAG, "App is no longer running... No need to reattach player.");
                // With the field null, a later prepare makes attachMediaPlayer build a fresh
                // player instead of reusing this one.
                mMediaPlayer = null;
            } else {
                // trying to re-attach remote media player
                reattachMediaPlayer();
            }
        }
    }

    public void onEventMainThread(ReceiverEvent.ReceiverStoppedEvent event) {
        // Unlike a suspension, this sets no reconnect flag, so a later restore event will not
        // reattach the player.
        detachMediaPlayer();
    }

    // Standard API section

    @Override
    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    @Override
    public boolean isDirty() {
        return mDirty;
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        // Does not block. It returns at once, and the outcome arrives only through the prepared or
        // error listener.
        prepareAsync();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Throws NullPointerException if setDataSource has not been called yet.
        Preconditions.checkNotNull(mMediaInfo, "Data source must not be null!");
        // The guard keeps repeated prepare calls from registering this player on the bus twice.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        // try get necessary components for playing
        mChromecastDeviceController = OutputDeviceManager.getInstance().
                getOutputDeviceController(ChromecastDeviceController.class);
        if (mChromecastDeviceController == null) {
            notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Chromecast controller is not initialized!"));
            return;
        }
        ListenableFuture<GoogleApiClient> future = mChromecastDeviceController.getApiClientFuture();
        if (future == null) {
            notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Google API client future is not initialized!"));
            return;
        }
        // The listener is added before waiting on the future, so controller errors raised while
        // connecting still reach the error listener.
        mChromecastDeviceController.addListener(mChromecastControllerListener);
        // A failed future and a future that yields a null client both end in the same
        // connection-lost error.
        Futures.addCallback(future, new FutureCallback<GoogleApiClient>() {
            @Override
            public void onSuccess(GoogleApiClient apiClient) {
                if (apiClient == null) {
                    onFailure(new MediaPlayerException.ConnectionLostException("Failed to get Google API client!"));
                } else {
                    mApiClient = apiClient;
                    doPrepare();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Failed to get Google API client!"));
            }
        });
    }

    private void doPrepare() {
        if (mApiClient == null) {
            notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Google API client was not initialized!"));
            return;
        }
        // Creates a player only when none exists, so a player kept through a suspension is reused
        // here.
        attachMediaPlayer();
        // Request the current media status from the device
        if (mApiClient.isConnected() && (mMediaPlayer != null)) {
            Log.d(TAG, "requesting current media status");
            // The status request checks that the media channel answers before anything is loaded.
            // The callback checks mMediaPlayer again because a detach may have cleared it while
            // the request was pending.
            mMediaPlayer.requestStatus(mApiClient)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            if (result.getStatus().isSuccess()) {
                                if (mMediaPlayer == null) {
                                    Log.e(TAG, "Trying to play media resource with no active media session!");
                                } else {
                                    onPlayerAttached();
                                }
                            } else {
                                notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Media channel result failed"));
                            }
                        }
                    });
        } else {
            notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Google API client is not connected or remote player hasn't been initialized!"));
        }
    }

    private void onPlayerAttached() {
        // Loads with autoplay false, so playback waits for start(). Because mStartTime is reset
        // right after this call rather than on completion, a repeat prepare without a new data
        // source starts at 0.
        mMediaPlayer.load(mApiClient, mMediaInfo, false, mStartTime)
                .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {

                        if (result.getStatus().isSuccess()) {
                            // The prepared listener fires only when the load succeeds. A failed
                            // load is reported as an unsupported resource, not as a lost
                            // connection.
                            notifyOnPreparedListener();
                        } else {
                            MediaPlayerException.UnsupportedResourceException ex =
                                    new MediaPlayerException.UnsupportedResourceException("Loading data source failed.");
                            notifyOnErrorListener(ex);
                        }
                    }
                });
        // reset start time
        mStartTime = 0;
    }

    @Override
    public void start() {
        Log.d(TAG, "Player start");
        if (mMediaPlayer != null) {
            // Uses the client stored by the last successful prepare. Only a failed result is
            // reported; success is silent.
            mMediaPlayer.play(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    if (!result.getStatus().isSuccess()) {
                        notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Start command failed."));
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    if (!result.getStatus().isSuccess()) {
                        notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Stop command failed."));
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    if (!result.getStatus().isSuccess()) {
                        notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Pause command failed."));
                    }
                }
            });
        }
    }

    @Override
    public void seekTo(final int position) {
        if (mMediaPlayer != null) {
            // Whatever getState returns, its value and adjusting flag are overwritten below, so
            // the stored state always carries the new target position.
            PositionState positionState = mMediaStateAggregator.getState(PositionState.class, new Callable<PositionState>() {
                @Override
                public PositionState call() throws Exception {
                    return new PositionState(position);
                }
            });
            positionState.setValue(position);
            // Stays true until the seek result arrives. Positions read through the aggregator in
            // the meantime use this shared state.
            positionState.setAdjusting(true);
            mMediaStateAggregator.putState(positionState);
            // invoke actual player seek operation
            final PositionState state = positionState;
            // RESUME_STATE_UNCHANGED keeps the current play or pause state across the seek.
            mMediaPlayer.seek(mApiClient, position, RemoteMediaPlayer.RESUME_STATE_UNCHANGED).setResultCallback(
                    new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            // Cleared whatever the result status is, so a failed seek ends the
                            // adjusting phase without reporting an error.
                            state.setAdjusting(false);
                            mMediaStateAggregator.putState(state);
                        }
                    }
            );
        }
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    @Override
    public void release() {
        // Null when prepareAsync never obtained a controller.
        if (mChromecastDeviceController != null) {
            mChromecastDeviceController.removeListener(mChromecastControllerListener);
        }
        // Detaching clears mMediaPlayer even without a client. The media server is stopped whether
        // or not setDataSource ever started it.
        detachMediaPlayer();
        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }
        mMediaServerHelper.stopMediaServer();
    }

    // Data binding section

    @Override
    public void setDataSource(DataSource dataSource) throws IOException {
        String webUrl = dataSource.getUri().toString();
        if (FileUtils.isLocalPath(webUrl)) {
            // serve local file through the media server
            mMediaServerHelper.startMediaServer();
            webUrl = "http://" + mMediaServerHelper.getMediaServer().getAddress() + "/p-" + webUrl;
        }
        Uri artUri = dataSource.getArtUri();
        // The metadata type is always TV show and the content type is always video/mp4, whatever
        // the source is. A null title, creator or art URI is simply left out.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
        String title = dataSource.getTitle();
        if (title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }
        String creator = dataSource.getCreator();
        if (creator != null) {
            metadata.putString(MediaMetadata.KEY_ARTIST, creator);
        }
        if (artUri != null) {
            metadata.addImage(new WebImage(artUri));
        }
        // Only stored here. It takes effect at the next load in onPlayerAttached.
        mStartTime = dataSource.getStartTime();
        mMediaInfo = new MediaInfo.Builder(webUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4").setMetadata(metadata).build();
    }

    // Properties section

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            MediaStatus status = mMediaPlayer.getMediaStatus();
            // A null status, meaning none has been received yet, counts as not playing.
            if ((status != null) && (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public int getDuration() {
        // The long duration from the player is narrowed to int.
        return mMediaPlayer == null ? 0 : (int)mMediaPlayer.getStreamDuration();
    }

    @Override
    public int getCurrentPosition() {
        // When the aggregator has no state, it is seeded from the remote position. The Runnable
        // refreshes the value from the remote player whenever the state reports it is not actual,
        // and the state is stored back before its value is returned.
        final PositionState positionState = mMediaStateAggregator.getState(PositionState.class, new Callable<PositionState>() {
            @Override
            public PositionState call() throws Exception {
                return new PositionState(getCurrentPositionRemote());
            }
        });
        positionState.getValue(new Runnable() {
            @Override
            public void run() {
                if (!positionState.isActual()) {
                    positionState.setValue(getCurrentPositionRemote());
                }
            }
        });
        mMediaStateAggregator.putState(positionState);
        return  positionState.getValue();
    }

    private int getCurrentPositionRemote() {
        // Uses the player's approximate stream position, narrowed to int, or 0 with no player
        // attached.
        return mMediaPlayer == null ? 0 : (int)mMediaPlayer.getApproximateStreamPosition();
    }

    private void attachMediaPlayer() {
        // An existing player, such as one kept through a suspension, is left as it is.
        if (mMediaPlayer != null) {
            return;
        }
        // The new player stays assigned even when the client is disconnected or callback
        // registration fails. Only an error is reported in those cases.
        mMediaPlayer = new RemoteMediaPlayer();
        if (mApiClient.isConnected()) {
            try {
                // Routes messages on the player's namespace to the player so that its status and
                // commands work.
                Cast.CastApi.setMessageReceivedCallbacks(
                        mApiClient, mMediaPlayer.getNamespace(), mMediaPlayer);
            } catch (IOException e) {
                notifyOnErrorListener(new MediaPlayerException.ConnectionLostException(
                        "Exception while launching application attachMediaPlayer()"));
            }
        } else {
            notifyOnErrorListener(new MediaPlayerException.ConnectionLostException("Google API client is not connected!"));
        }
    }

    private void reattachMediaPlayer() {
        // check if we have all necessary components in place
        if ((mMediaPlayer != null) && (mApiClient != null)) {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(
                        mApiClient, mMediaPlayer.getNamespace(), mMediaPlayer);
            } catch (IOException e) {
                notifyOnErrorListener(new MediaPlayerException.ConnectionLostException(
                        "Exception while launching application " +
                        "reattachMediaPlayer()"));
            }
        }
    }

    private void detachMediaPlayer() {
        // Callbacks are removed only when both the player and the client exist, but the field is
        // cleared in every case.
        if ((mMediaPlayer != null) && (mApiClient != null)) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(mApiClient,
                        mMediaPlayer.getNamespace());
            } catch (IOException e) {
                notifyOnErrorListener(new MediaPlayerException.ConnectionLostException(
                        "Exception while launching application detachMediaPlayer()"));
            }
        }
        mMediaPlayer = null;
    }

    // Callback registration

    public void setOnPreparedListener(IOnPreparedListener listener) {
        // Holds a single listener; setting a new one replaces the previous one.
        mOnPreparedListener = listener;
    }

    private void notifyOnPreparedListener() {
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
    }

    public void setOnErrorListener(IOnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void notifyOnErrorListener(MediaPlayerException ex) {
        // Every error is logged, even when no listener is set to receive it.
        Log.e(TAG, "Chromecast media player error: " + ex.getMessage());
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, ex);
        }
    }
}
