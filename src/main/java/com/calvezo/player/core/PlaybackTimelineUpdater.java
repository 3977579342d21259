/*
 * A Handler that polls the player once a second while the bus reports PLAYING. On each tick it
 * copies duration and position into a PlaybackTimeline and posts TimelineChanged when the timeline
 * differs. It registers on the bus when constructed, and destroy stops polling and unregisters. An
 * Open event with a different data source replaces the timeline, and COMPLETED fills the timeline
 * to its end. Polling reads nothing until setPlayer has been called.
 */
package com.calvezo.player.core;

import android.os.Handler;
import android.os.Message;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

public class PlaybackTimelineUpdater
        extends Handler
        implements PlayerEventListener.Open,
                   PlayerEventListener.StateChanged {
    private final EventBus mEventBus;

    private PlaybackTimeline mTimeline;
    private Player mPlayer;
    private DataSource mDataSource;
    private long mLastTimebarTime;

    public PlaybackTimelineUpdater(EventBus eventBus) {
        // Fails right away with a null bus, since the bus is needed both to register and to post
        // events.
        if (eventBus == null) {
            throw new IllegalArgumentException("Player or eventbus cannot be null.");
        }
        mEventBus = eventBus;
        mEventBus.register(this);
        mTimeline = new PlaybackTimeline();
    }

    public void destroy() {
        stop();
        mEventBus.unregister(this);
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public PlaybackTimeline getTimeline() {
        return mTimeline;
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        DataSource dataSource = event.getDataSource();
        if (mDataSource != dataSource) {
            mTimeline = new PlaybackTimeline();
            checkTimebarChanged();
        }
        mDataSource = dataSource;
    }

    @Override
    public void onEvent(PlayerEvent.StateChanged event) {
        PlaybackState state = event.getPlaybackState();

        if (state.isPlaying()) {
            start();
        } else {
            stop();
        }

        if (state.isCompleted()) {
            post(new Runnable() {
                @Override
                public void run() {
                    PlaybackTimeline timeline = getTimeline();
                    timeline.setPosition(timeline.getDuration());
                    timeline.setBufferedPercent(100);
                    checkTimebarChanged();
                }
            });
        }
    }

    @Override
    public void handleMessage(Message msg) {
        updateTimeline();

        sendEmptyMessageDelayed(0, 1000);
    }

    private void updateTimeline() {
        if (mPlayer != null) {
            if (mPlayer.getPlaybackState().isPrepared()) {
                final PlaybackTimeline timeline = getTimeline();
                // The duration is fetched only while it is not yet positive. After that, positions
                // are clamped against the cached value.
                if (timeline.getDuration() <= 0) {
                    timeline.setDuration(mPlayer.getDuration());
                }
                timeline.setPosition(mPlayer.getPosition());

                checkTimebarChanged();
            }
        }
    }

    private void checkTimebarChanged() {
        final PlaybackTimeline timeline = getTimeline();
        // The change check compares a single sum: a position of 5000, a duration of 60000 and 40
        // percent buffered give 65040. An event is posted only when this sum differs from the
        // previous one.
        final long time = timeline.getPosition() + timeline.getDuration() + timeline.getBufferedPercent();
        if (time != mLastTimebarTime) {
            mEventBus.post(new PlayerEvent.TimelineChanged(timeline));
        }
        mLastTimebarTime = time;
    }

    private void start() {
        // Pending messages are cleared first, so repeated PLAYING events do not stack several
        // polling loops.
        removeCallbacksAndMessages(null);
        sendEmptyMessage(0);
    }

    private void stop() {
        removeCallbacksAndMessages(null);
    }
}
