package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the Google Play services cast stand-in: the one cast device of this process (there is
 * no device on the host). It runs one receiver application at a time and plays the media it is
 * asked to load: load (paused unless autoplay), play, pause, seek, stop, with the position going
 * on with the clock while playing. It does not fetch the media; all media it loads last
 * {@link #MEDIA_SECONDS}, and the position stays within that length. The default media receiver
 * ({@code CC1AD845}) takes only media messages; other applications take every namespace. It keeps
 * a log of the calls it got, and a new one is made with each media router (each application, as
 * in each Robolectric test).
 * <p>
 * For tests: {@link #getInstance()}, {@link #getCalls()}, {@link #getRunningApplicationId()},
 * {@link #getMediaStatus()} and {@link #getVolume()}. Its methods are synchronized, since players
 * may call it from worker threads.
 */
public final class StandInCastDevice {
    public static final String DEVICE_ID = "stand-in-cast-device";
    public static final String FRIENDLY_NAME = "Stand-in Chromecast";
    public static final int VOLUME_MAX = 20;
    /**
     * The length the stand-in gives all media it loads.
     */
    public static final long MEDIA_SECONDS = 600;

    static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
    /** CastStatusCodes.INVALID_REQUEST */
    static final int INVALID_REQUEST = 2001;
    /** CastStatusCodes.APPLICATION_NOT_FOUND */
    static final int APPLICATION_NOT_FOUND = 2004;
    /** CastStatusCodes.APPLICATION_NOT_RUNNING */
    static final int APPLICATION_NOT_RUNNING = 2005;

    private static volatile StandInCastDevice sInstance = new StandInCastDevice();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CastDevice mCastDevice = new CastDevice(DEVICE_ID, FRIENDLY_NAME);
    private final ArrayList<String> mCalls = new ArrayList<String>();
    private final ArrayList<CastClient> mClients = new ArrayList<CastClient>();
    private String mApplicationId;
    private MediaInfo mMediaInfo;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private long mPosition;
    private long mPositionTime;
    private int mVolume = VOLUME_MAX / 2;

    private StandInCastDevice() {
    }

    public static StandInCastDevice getInstance() {
        return sInstance;
    }

    static void reset() {
        sInstance = new StandInCastDevice();
    }

    public CastDevice getCastDevice() {
        return mCastDevice;
    }

    /**
     * The calls the device got, in order, e.g. "launch CC1AD845", "load http://… autoplay=false
     * position=0", "play", "seek 5000", "message urn:x-cast:… {…}", "leave", "stopApplication".
     */
    public synchronized List<String> getCalls() {
        return Collections.unmodifiableList(new ArrayList<String>(mCalls));
    }

    public synchronized String getRunningApplicationId() {
        return mApplicationId;
    }

    /**
     * The media state, or null when no media is loaded.
     */
    public synchronized MediaStatus getMediaStatus() {
        final long position = getPosition();
        return mMediaInfo == null ? null : new MediaStatus(mMediaInfo, mPlayerState, position);
    }

    public synchronized int getVolume() {
        return mVolume;
    }

    synchronized void connected(CastClient client) {
        mCalls.add("connect");
        mClients.add(client);
    }

    synchronized void disconnected(CastClient client) {
        mCalls.add("disconnect");
        mClients.remove(client);
    }

    synchronized Status launch(CastClient client, String applicationId, boolean relaunchIfRunning) {
        mCalls.add("launch " + applicationId);
        if (applicationId == null || applicationId.length() == 0) {
            return new Status(APPLICATION_NOT_FOUND);
        }
        if (!applicationId.equals(mApplicationId) || relaunchIfRunning) {
            endApplication(client);
            mApplicationId = applicationId;
        }
        client.setApplicationId(applicationId);
        return new Status(0);
    }

    synchronized Status leave(CastClient client) {
        mCalls.add("leave");
        if (client.getApplicationId() == null) {
            return new Status(APPLICATION_NOT_RUNNING);
        }
        client.setApplicationId(null);
        return new Status(0);
    }

    synchronized Status stopApplication(CastClient client) {
        mCalls.add("stopApplication");
        if (mApplicationId == null) {
            return new Status(APPLICATION_NOT_RUNNING);
        }
        client.setApplicationId(null);
        endApplication(client);
        return new Status(0);
    }

    synchronized Status sendMessage(CastClient client, String namespace, String message) {
        mCalls.add("message " + namespace + " " + message);
        if (!isJoined(client)) {
            return new Status(APPLICATION_NOT_RUNNING);
        }
        if (!MEDIA_NAMESPACE.equals(namespace)
                && CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID.equals(mApplicationId)) {
            return new Status(INVALID_REQUEST);
        }
        return new Status(0);
    }

    /**
     * True if the client has joined the running application.
     */
    synchronized boolean isJoined(CastClient client) {
        return mApplicationId != null && mApplicationId.equals(client.getApplicationId());
    }

    synchronized void load(MediaInfo mediaInfo, boolean autoplay, long position) {
        mCalls.add("load " + mediaInfo.getContentId() + " autoplay=" + autoplay + " position=" + position);
        mMediaInfo = mediaInfo;
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
        mPlayerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
    }

    synchronized boolean play() {
        mCalls.add("play");
        return setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    synchronized boolean pause() {
        mCalls.add("pause");
        return setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    synchronized boolean seek(long position, int resumeState) {
        mCalls.add("seek " + position);
        if (mMediaInfo == null) {
            return false;
        }
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
        if (resumeState == RemoteMediaPlayer.RESUME_STATE_PLAY) {
            mPlayerState = MediaStatus.PLAYER_STATE_PLAYING;
        } else if (resumeState == RemoteMediaPlayer.RESUME_STATE_PAUSE) {
            mPlayerState = MediaStatus.PLAYER_STATE_PAUSED;
        }
        return true;
    }

    synchronized boolean stop() {
        mCalls.add("stop");
        if (mMediaInfo == null) {
            return false;
        }
        clearMedia();
        return true;
    }

    /**
     * The position in ms, within the media's length.
     */
    synchronized long getPosition() {
        long position = mPosition;
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - mPositionTime;
        }
        return Math.min(position, getDuration());
    }

    /**
     * The length in ms of the media loaded ({@link #MEDIA_SECONDS}), 0 without media.
     */
    synchronized long getDuration() {
        return mMediaInfo == null ? 0 : MEDIA_SECONDS * 1000;
    }

    synchronized void setVolume(int volume) {
        mCalls.add("volume " + volume);
        mVolume = Math.max(0, Math.min(volume, VOLUME_MAX));
    }

    private boolean setPlayerState(int playerState) {
        if (mMediaInfo == null) {
            return false;
        }
        mPosition = getPosition();
        mPositionTime = SystemClock.elapsedRealtime();
        mPlayerState = playerState;
        return true;
    }

    private void clearMedia() {
        mMediaInfo = null;
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mPosition = 0;
    }

    /**
     * Ends the running application; its other senders hear that it no longer runs.
     */
    private void endApplication(CastClient except) {
        if (mApplicationId == null) {
            return;
        }
        clearMedia();
        for (final CastClient client : new ArrayList<CastClient>(mClients)) {
            if (client != except && isJoined(client)) {
                client.setApplicationId(null);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        client.getListener().onApplicationDisconnected(APPLICATION_NOT_RUNNING);
                    }
                });
            }
        }
        mApplicationId = null;
    }
}
