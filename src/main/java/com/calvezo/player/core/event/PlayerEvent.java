/*
 * Value objects describing player and surface changes, one final subclass per kind of event. Each
 * subclass stores its constructor arguments in final fields and exposes them through getters, with
 * no validation or copying. Subscribers tell events apart by concrete class. ThreadPlayer posts
 * Error on the EventBus whenever a queued command fails. Subclasses with no fields signal by type
 * alone.
 */
package com.calvezo.player.core.event;

import android.view.SurfaceHolder;

import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;

public abstract class PlayerEvent {

    // player events

    public static final class SurfaceChanged extends PlayerEvent {

        private final SurfaceHolder mSurfaceHolder;
        private final int mFormat;
        private final int mWidth;
        private final int mHeight;

        public SurfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
            mSurfaceHolder = surfaceHolder;
            mFormat = format;
            mWidth = w;
            mHeight = h;
        }

        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }

        public int getFormat() {
            return mFormat;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

    }

    /**
     * Carries the holder whose surface has gone; it is read through geSurfaceHolder.
     */
    public static final class SurfaceDestroyed extends PlayerEvent {

        private final SurfaceHolder mSurfaceHolder;

        public SurfaceDestroyed(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        public SurfaceHolder geSurfaceHolder() {
            return mSurfaceHolder;
        }

    }

    public static final class SurfaceCreated extends PlayerEvent {

        private final SurfaceHolder mSurfaceHolder;

        public SurfaceCreated(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        public SurfaceHolder geSurfaceHolder() {
            return mSurfaceHolder;
        }
    }

    /**
     * BufferingStart and BufferingEnd carry no data; a subscriber sees a buffering period as the
     * time between the two.
     */
    public static final class BufferingStart extends PlayerEvent {
    }

    public static final class BufferingEnd extends PlayerEvent {
    }

    /**
     * Carries the new PlaybackState as given, possibly null, since the constructor does not check
     * it.
     */
    public static final class StateChanged extends PlayerEvent {

        private final PlaybackState mPlaybackState;

        public StateChanged(PlaybackState state) {
            mPlaybackState = state;
        }

        public PlaybackState getPlaybackState() {
            return mPlaybackState;
        }
    }

    /**
     * Width and height are stored as passed; zero or negative values are not rejected here.
     */
    public static final class VideoSizeChanged extends PlayerEvent {

        private final int mWidth;
        private final int mHeight;

        public VideoSizeChanged(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

    }

    /**
     * Holds the PlaybackTimeline reference itself, so later changes to that object are visible
     * through the event.
     */
    public static final class TimelineChanged extends PlayerEvent {

        private final PlaybackTimeline mTimeline;

        public TimelineChanged(PlaybackTimeline timeline) {
            mTimeline = timeline;
        }

        public PlaybackTimeline getTimeline() {
            return mTimeline;
        }

    }

    /**
     * Carries the DataSource being opened.
     */
    public static final class Open extends PlayerEvent {

        private final DataSource mDataSource;

        public Open(DataSource dataSource) {
            mDataSource = dataSource;
        }

        public DataSource getDataSource() {
            return mDataSource;
        }

    }

    public static final class Prepared extends PlayerEvent {
    }

    public static final class Play extends PlayerEvent {
    }

    public static final class Paused extends PlayerEvent {
    }

    public static final class Stopped extends PlayerEvent {
    }

    public static final class Complete extends PlayerEvent {
    }

    /**
     * ThreadPlayer creates this from any exception raised by a queued command, first wrapping
     * throwables that are not PlayerException, so getException returns the cause.
     */
    public static final class Error extends PlayerEvent {

        private final PlayerException mException;

        public Error(PlayerException exception) {
            mException = exception;
        }

        public PlayerException getException() {
            return mException;
        }

    }

}
