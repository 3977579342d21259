/*
 * Wraps Android's MediaPlayer as a local player. Opening a source releases any earlier native
 * player, creates a fresh one, points it at the stream URL and the surface holder, and prepares it
 * asynchronously. Every native callback is routed to this object, and each one updates the
 * playback state and posts player events. Once preparation succeeds, playback starts on its own
 * from the start position. A seek marks the state SEEKING until onSeekComplete restores PLAYING or
 * PAUSED. A seek after completion reopens the source instead. Native error codes are turned into
 * string resource ids through a static table.
 */
package com.calvezo.player.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;

import com.calvezo.player.Config;
import com.calvezo.player.R;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.util.PlayerUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public abstract class NativePlayer extends AbstractLocalPlayer
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    // Error codes as they arrive in onError's what or extra arguments; each one listed here has a
    // message entry in ERROR_MESSAGES.
    static public final int MEDIA_ERROR_UNKNOWN = 1;
    static public final int MEDIA_ERROR_SERVER_DIED = 100;

    static public final int MEDIA_ERROR_VIDEO_SIZE = 500;
    static public final int MEDIA_ERROR_RELEASE_DEADLOCK = 501;
    static public final int MEDIA_ERROR_IO = -1004;
    static public final int MEDIA_ERROR_MALFORMED = -1007;
    static public final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    static public final int MEDIA_ERROR_TIMED_OUT = -110;
    static public final int MEDIA_ERROR_UNSUPPORTED = -1010;

    // Read-only set built in the first static initializer; it holds MEDIA_ERROR_UNSUPPORTED plus
    // further raw codes.
    static public final Set<Integer> FATAL_ERRORS;

    // Supplied once at construction and attached as the display of every native player that open
    // creates.
    private final SurfaceHolder mSurfaceHolder;
    // Current native player; null before the first open and after stopAndRelease, and replaced on
    // each open.
    private MediaPlayer mMediaPlayer;

    public NativePlayer(EventBus eventBus, PlaybackTimelineUpdater timelineUpdater,
                        Context context, SurfaceHolder holder) {
        super(eventBus, timelineUpdater, context);
        mSurfaceHolder = holder;
    }

    // Any existing player is released first. If the caller runs on a Looper thread other than the
    // main one, the thread then sleeps for the configured delay before the new player is created;
    // the main thread and threads without a looper skip the wait. An interrupt during the sleep is
    // only logged, and creation goes on.
    private void createMediaPlayer() {
        if (mMediaPlayer != null) {
            stopAndRelease();
            if (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    // pause before creating the new player
                    Thread.sleep(Config.NativePlayer.WAIT_BEFORE_PLAYER_CHANGE_MS);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Pause before release", e);
                }
            }
        }
        mMediaPlayer = new MediaPlayer();
        // Every listener is this object, so all native callbacks end up in the on... methods
        // below.
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        Log.d(TAG, "Native media player is initialized.");
    }

    @Override
    protected boolean isStreamSupported() {
        Stream.StreamProtocol protocol = getStreamProtocol();
        return isBaseAndroidProtocol(protocol) || isHlsSupported(protocol);
    }

    private boolean isBaseAndroidProtocol(Stream.StreamProtocol protocol) {
        return protocol == Stream.StreamProtocol.FILE
            || protocol == Stream.StreamProtocol.HTTP
            || protocol == Stream.StreamProtocol.RTSP;
    }

    private boolean isHlsSupported(Stream.StreamProtocol protocol) {
        return Build.VERSION.SDK_INT >= 11 && protocol == Stream.StreamProtocol.HLS;
    }

    @Override
    public void open(final DataSource dataSource) {
        super.open(dataSource);

        createMediaPlayer();
        setDataSource(dataSource);

        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.prepareAsync();
    }

    private void setDataSource(DataSource dataSource) {
        try {
            // An IOException from the native call is rethrown unchecked as PlayerException, so it
            // leaves open before prepareAsync runs.
            mMediaPlayer.setDataSource(dataSource.getStream().getUrl());
        } catch (IOException e) {
            throw new PlayerException(e);
        }
    }

    // Does nothing except log until the state counts as prepared. A non-negative start position is
    // applied by seeking only when the state is not PAUSED, so resuming from a pause continues
    // from the current point. A negative start position leaves the native position alone. The
    // state becomes PLAYING right after start, even if a seek is still in flight.
    final protected void playInternal() {
        Log.d(TAG, "play");
        PlaybackState playbackState = getPlaybackState();
        if (!playbackState.isPrepared()) {
            Log.w(TAG, "Cannot play, player is not prepared yet.");
        } else {
            int startPosition = getStartPosition();
            if (!playbackState.isPaused() && startPosition >= 0) {
                Log.i(TAG, "Playing from offset: " + PlayerUtils.toTime(startPosition));
                mediaSeekTo(startPosition);
            }
            mMediaPlayer.start();
            setPlaybackState(PlaybackState.PLAYING);
            fireEvent(new PlayerEvent.Play());
        }
    }

    // No state check is made here, so callers decide when pausing is allowed.
    final protected void pauseInternal() {
        Log.d(TAG, "pause");
        mMediaPlayer.pause();
        setPlaybackState(PlaybackState.PAUSED);
        fireEvent(new PlayerEvent.Paused());
    }

    @Override
    public void release() {
        super.release();
        stopAndRelease();
    }

    // Each native call sits in its own try block, so a failing reset or setDisplay still lets
    // release run and the field still gets cleared. reset is skipped while preparation is in
    // progress. Nulling the field makes a second call a no-op.
    private void stopAndRelease() {
        if (mMediaPlayer != null) {
            try {
                if (!getPlaybackState().isPreparing()) {
                    mMediaPlayer.reset();
                }
            } catch (Exception e) {
                Log.e(TAG, "Reset native player before release", e);
            }
            try {
                mMediaPlayer.setDisplay(null);
            } catch (Exception e) {
                Log.e(TAG, "Reset native player display", e);
            }
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Release native player", e);
            }
            mMediaPlayer = null;
        }
    }

    @Override
    public void seekTo(final int position) {
        Log.d(TAG, "seekTo: " + position);
        if (!getPlaybackState().isPrepared()) {
            Log.w(TAG, "Cannot seekTo, player is not prepared yet.");
        } else if (position < 0) {
            Log.w(TAG, "Cannot seekTo to wrong position: " + position);
        } else if (getPlaybackState().isCompleted()) {
            Log.w(TAG, "Seek after complete, need re-open video with new position.");
            getPlaybackTimeline().setPosition(position);
            open(getDataSource());
        } else {
            mediaSeekTo(position);
            mMediaPlayer.start();
        }
    }

    // The state becomes SEEKING before the native seek, and onSeekComplete later replaces it with
    // PLAYING or PAUSED.
    private void mediaSeekTo(int position) {
        seekRtspWorkaround();
        setPlaybackState(PlaybackState.SEEKING);
        mMediaPlayer.seekTo(position);
    }

    private void seekRtspWorkaround() {
        // rtsp workaround
        if (getPlaybackState().isPaused() && getStreamProtocol() == Stream.StreamProtocol.RTSP) {
            mMediaPlayer.start();
        }
    }

    @Override
    public int getPosition() {
        // Read live from the native player in milliseconds, not from the timeline.
        int position = mMediaPlayer.getCurrentPosition();
        Log.d(TAG, "getPosition: " + position);
        return position;
    }

    @Override
    public int getDuration() {
        int duration = mMediaPlayer.getDuration();
        Log.d(TAG, "getDuration: " + duration);
        return duration;
    }

    @Override
    public int getBufferedPercent() {
        // Returns the value that onBufferingUpdate last stored in the timeline.
        return getPlaybackTimeline().getBufferedPercent();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "Event.Prepared");
        setPlaybackState(PlaybackState.PREPARED);
        fireEvent(new PlayerEvent.Prepared());
        setDefaultVolume();
        playInternal();
    }

    private void setDefaultVolume() {
        try {
            // A value of 1f on both channels is MediaPlayer's full volume; any failure is logged
            // and playback continues.
            mMediaPlayer.setVolume(1f, 1f);
        } catch (Exception e) {
            Log.e(TAG, "Cannot set default max player volume", e);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d(TAG, "Event.VideoSizeChanged: [" + width + "x" + height + "]");
        fireEvent(new PlayerEvent.VideoSizeChanged(width, height));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "Event.Complete");
        setPlaybackState(PlaybackState.COMPLETED);
        fireEvent(new PlayerEvent.Complete());
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Event.Info: [what=" + what + ", extra=" + extra + "]");
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlaybackState(PlaybackState.BUFFERING);
            fireEvent(new PlayerEvent.BufferingStart());
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (getPlaybackState().isBuffering()) {
                setPlaybackState(mMediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
            }
            fireEvent(new PlayerEvent.BufferingEnd());
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Percentages outside 0 to 100 are dropped by the timeline, which keeps the previous
        // value.
        getPlaybackTimeline().setBufferedPercent(percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "Event.SeekComplete");
        // The new state comes from whether the native player is running at this moment.
        setPlaybackState(mMediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Event.Error: [what=" + what + ", extra=" + extra + "]");
        // The detailed code (io, malformed, unsupported, timed out) comes in extra; what gives the
        // general one. Codes with no mapped string give message id 0.
        final int messageId = ERROR_MESSAGES.get(extra, ERROR_MESSAGES.get(what, 0));
        fireEvent(new PlayerEvent.Error(new PlayerException(what, extra, messageId)));
        return true;
    }

    @Override
    protected void onError(PlayerException exception) {
        // The state is set to ERROR only after the base class has handled the exception.
        super.onError(exception);
        setPlaybackState(PlaybackState.ERROR);
    }

    static {
        final Set<Integer> errors = new HashSet<Integer>();
        errors.add(-16001);
        errors.add(MEDIA_ERROR_UNSUPPORTED);
        errors.add(-2002);
        errors.add(-2001);
        errors.add(-3000);
        errors.add(-3001);
        errors.add(-3002);
        errors.add(-3003);
        errors.add(-3004);
        errors.add(-3005);
        errors.add(-3006);
        errors.add(31);
        errors.add(32);
        // The wrapper makes any attempt to add or remove entries throw.
        FATAL_ERRORS = Collections.unmodifiableSet(errors);
    }

    // Maps an error code to a string resource id; get with a default returns that default for
    // codes that have no entry.
    static private final SparseIntArray ERROR_MESSAGES = new SparseIntArray();
    static {
        ERROR_MESSAGES.put(MEDIA_ERROR_IO, R.string.media_error_io);
        ERROR_MESSAGES.put(MEDIA_ERROR_MALFORMED, R.string.media_error_malformed);
        ERROR_MESSAGES.put(MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, R.string.media_error_not_valid_for_progressive_playback);
        ERROR_MESSAGES.put(MEDIA_ERROR_SERVER_DIED, R.string.media_error_server_died);
        ERROR_MESSAGES.put(MEDIA_ERROR_TIMED_OUT, R.string.media_error_timed_out);
        ERROR_MESSAGES.put(MEDIA_ERROR_UNKNOWN, R.string.media_error_unknown);
        ERROR_MESSAGES.put(MEDIA_ERROR_UNSUPPORTED, R.string.media_error_unsupported);
        ERROR_MESSAGES.put(MEDIA_ERROR_VIDEO_SIZE, R.string.media_error_video_size);
        ERROR_MESSAGES.put(MEDIA_ERROR_RELEASE_DEADLOCK, R.string.media_error_release_deadlock);
    }

}
