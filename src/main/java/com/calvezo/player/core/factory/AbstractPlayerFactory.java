/*
 * Base for player factories, holding the fragment, view, event bus and timeline updater that
 * subclasses need to build players. All four are final and set once in the constructor, with no
 * null checks. Subclasses reach them only through protected getters, which return the stored
 * references unchanged.
 */
package com.calvezo.player.core.factory;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackTimelineUpdater;
import com.calvezo.player.core.view.PlayerView;

import de.greenrobot.event.EventBus;

public abstract class AbstractPlayerFactory implements PlayerFactory {

    private final VideoPlayerFragment mPlayerFragment;
    private final PlayerView mPlayerView;
    private final EventBus mEventBus;
    private final PlaybackTimelineUpdater mTimelineUpdater;

    /**
     * Arguments are stored as given; a null shows up only when a subclass uses the value.
     */
    public AbstractPlayerFactory(VideoPlayerFragment playerFragment,
                                 PlayerView playerView,
                                 EventBus eventBus,
                                 PlaybackTimelineUpdater timelineUpdater) {
        mPlayerFragment = playerFragment;
        mPlayerView = playerView;
        mEventBus = eventBus;
        mTimelineUpdater = timelineUpdater;
    }

    protected VideoPlayerFragment getPlayerFragment() {
        return mPlayerFragment;
    }

    protected PlayerView getPlayerView() {
        return mPlayerView;
    }

    protected EventBus getEventBus() {
        return mEventBus;
    }

    protected PlaybackTimelineUpdater getPlaybackTimelineUpdater() {
        return mTimelineUpdater;
    }

}
