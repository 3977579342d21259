/*
 * Base for players: holds the current data source, the playback state through a
 * PlaybackStateSelector on the same event bus, and a timeline updater tied to this player at
 * construction. The player registers on the bus when built and again on open if needed, and
 * unregisters in release; error events reach onError only while it is registered. open resets the
 * state to IDLE, announces the source, validates it and then moves to PREPARING. Subclasses supply
 * isStreamSupported and the media work.
 */
package com.calvezo.player.core;

import com.calvezo.player.Config;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.util.StreamUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public abstract class AbstractPlayer implements Player, PlayerEventListener.Error {

    protected static final boolean LOG_ENABLED = true;

    /**
     * The tag comes from the Player interface, so every subclass logs under the same tag.
     */
    protected static final String TAG = Log.makeLogTag(Player.class);

    // data
    private DataSource mDataSource;

    // context
    private final EventBus mEventBus;

    private final PlaybackStateSelector mPlaybackStateSelector;
    private final PlaybackTimelineUpdater mTimelineUpdater;

    protected AbstractPlayer(final EventBus eventBus, final PlaybackTimelineUpdater timelineUpdater) {
        this.mEventBus = eventBus;
        this.mEventBus.register(this);

        this.mPlaybackStateSelector = new PlaybackStateSelector(eventBus);

        this.mTimelineUpdater = timelineUpdater;
        this.mTimelineUpdater.setPlayer(this);
    }

    @Override
    public void release() {
        if (LOG_ENABLED) {
            Log.d(TAG, "release");
        }

        // State goes to IDLE before Stopped is posted, so listeners of Stopped already see IDLE;
        // unregistering from the bus comes last.
        setPlaybackState(PlaybackState.IDLE);

        fireEvent(new PlayerEvent.Stopped());

        this.mEventBus.unregister(this);
    }

    @Override
    public void open(final DataSource dataSource) {
        if (LOG_ENABLED) {
            Log.d(TAG, "open: " + dataSource);
        }

        // release() unregisters, and a live player reopens itself after pause: register again so
        // its errors are still handled.
        if (!this.mEventBus.isRegistered(this)) {
            this.mEventBus.register(this);
        }

        this.mDataSource = dataSource;

        // Open is posted before the checks, so listeners hear of the source even when the checks
        // then throw, with a null payload for a null source; on any exception the state stays
        // IDLE.
        setPlaybackState(PlaybackState.IDLE);

        fireEvent(new PlayerEvent.Open(dataSource));

        if (dataSource == null) {
            throw new NullPointerException("You need provide normal data source.");
        }
        if (dataSource.getStream() == null) {
            throw new NullPointerException("You need provide normal stream for data source.");
        }
        // isStreamSupported runs only after the stream is known to be non-null, so subclasses may
        // read it there.
        if (!isStreamSupported()) {
            throw new UnsupportedOperationException("Current stream not supported by media player.");
        }

        // PREPARING is reached only when every check has passed.
        setPlaybackState(PlaybackState.PREPARING);
    }

    @Override
    public PlaybackState getPlaybackState() {
        return this.mPlaybackStateSelector.getState();
    }

    protected void setPlaybackState(final PlaybackState playbackState) {
        this.mPlaybackStateSelector.setState(playbackState);
    }

    @Override
    public PlaybackTimeline getPlaybackTimeline() {
        return this.mTimelineUpdater.getTimeline();
    }

    /**
     * Returns -1 for a live source, no source, or nothing known. Example: with the timeline at
     * 120000 of 120000, playback restarts at 0; at 30000 of 120000 it resumes at 30000. With
     * duration 0, the source's own start position is used only if it is positive.
     */
    protected int getStartPosition() {
        int position = -1;
        if (this.mDataSource != null && !this.mDataSource.isLive()) {
            final PlaybackTimeline playbackTimeline = getPlaybackTimeline();
            if (playbackTimeline.getDuration() > 0) {
                position = playbackTimeline.getPosition() == playbackTimeline.getDuration() ? 0 : playbackTimeline.getPosition();
            } else if (this.mDataSource.getStartPosition() > 0) {
                position = this.mDataSource.getStartPosition();
            }
        }
        return position;
    }

    protected DataSource getDataSource() {
        return this.mDataSource;
    }

    protected Stream.StreamProtocol getStreamProtocol() {
        // Requires a data source with a stream; called before open, this throws
        // NullPointerException.
        return StreamUtils.getStreamProtocolFromUrl(getDataSource().getStream().getUrl());
    }

    protected void fireEvent(PlayerEvent event) {
        this.mEventBus.post(event);
    }

    protected void onError(final PlayerException e) {
        // Only when the config flag is on, an error lowers a quality data source to LOW; nothing
        // here reopens the stream.
        if (Config.Player.CHANGE_STREAM_QUALITY_ON_ERROR) {
            changeStreamQuality();
        }
    }

    private void changeStreamQuality() {
        final DataSource dataSource = getDataSource();
        if (dataSource != null) {
            // A plain DataSource, or one already at LOW, is left unchanged.
            if (dataSource instanceof QualityDataSource) {
                final QualityDataSource qualityDataSource = (QualityDataSource) dataSource;
                if (qualityDataSource.getStream().getQuality() != Stream.StreamQuality.LOW) {
                    Log.w(TAG, "Force change quality to LOW when error occurred.");
                    qualityDataSource.setQuality(Stream.StreamQuality.LOW);
                }
            }
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.Error event) {
        final PlayerException e = event.getException();
        onError(e);
    }

    protected abstract boolean isStreamSupported();
}
