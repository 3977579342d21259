/*
 * Builds a native player for the fragment's current data source and returns it wrapped in a single
 * shared ThreadPlayer. Each createPlayer call builds a new LiveNativePlayer or DemandNativePlayer.
 * It then passes that player to newPlayer, which queues release of the previous player before
 * swapping. Because the returned object is always the same ThreadPlayer, references kept from
 * earlier calls now control the new player.
 */
package com.calvezo.player.core.factory;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.DemandNativePlayer;
import com.calvezo.player.core.LiveNativePlayer;
import com.calvezo.player.core.NativePlayer;
import com.calvezo.player.core.PlaybackTimelineUpdater;
import com.calvezo.player.core.Player;
import com.calvezo.player.core.decorator.ThreadPlayer;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.source.DataSource;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

public final class NativePlayerFactory extends AbstractPlayerFactory {

    // one worker thread reused for every created player
    private final ThreadPlayer mPlayerDecorator;

    public NativePlayerFactory(VideoPlayerFragment playerFragment,
                               PlayerView playerView,
                               EventBus eventBus,
                               PlaybackTimelineUpdater timelineUpdater) {
        super(playerFragment, playerView, eventBus, timelineUpdater);
        // The ThreadPlayer constructor starts its worker thread, so the thread exists from factory
        // creation onward.
        mPlayerDecorator = new ThreadPlayer(getEventBus());
    }

    @Override public Player createPlayer() {
        // Calling this again releases the player built last time, on the worker thread, before the
        // new one takes effect.
        return mPlayerDecorator.newPlayer(createNativePlayer());
    }

    private NativePlayer createNativePlayer() {
        DataSource dataSource = getPlayerFragment().getDataSource();
        // Throws a NullPointerException when the fragment has no data source, so no player is
        // built.
        Preconditions.checkNotNull(dataSource);
        // A live source gives a LiveNativePlayer and any other gives a DemandNativePlayer; both
        // receive the same bus, updater, activity and surface holder.
        return dataSource.isLive()
                ? new LiveNativePlayer(getEventBus(), getPlaybackTimelineUpdater(),
                        getPlayerFragment().getActivity(), getPlayerView().getSurfaceView().getHolder())
                : new DemandNativePlayer(getEventBus(), getPlaybackTimelineUpdater(),
                        getPlayerFragment().getActivity(), getPlayerView().getSurfaceView().getHolder());
    }

}
