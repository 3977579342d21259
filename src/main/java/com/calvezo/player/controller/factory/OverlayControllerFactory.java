/*
 * Builds the overlay controller for the fragment, choosing the live or on-demand variant from the
 * fragment's data source at the moment of each call. The factory keeps the controller it built
 * last, so every new creation first destroys the previous one before building its replacement.
 */
package com.calvezo.player.controller.factory;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.Controller;
import com.calvezo.player.controller.overlay.DemandOverlayController;
import com.calvezo.player.controller.overlay.LiveOverlayController;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

public final class OverlayControllerFactory implements ControllerFactory {

    private final VideoPlayerFragment mFragment;
    private final PlayerView mPlayerView;
    private final EventBus mEventBus;

    private Controller mController;

    public OverlayControllerFactory(final VideoPlayerFragment fragment,
            final PlayerView playerView, final EventBus eventBus) {
        mFragment = fragment;
        mPlayerView = playerView;
        mEventBus = eventBus;
    }

    @Override
    public Controller createController() {
        // Destroying the old controller unregisters it from the bus and removes its layout from
        // the player view; without this, two overlays would stack and both would react to events.
        if (mController != null) {
            mController.destroy();
        }
        mController = createLocalOverlayController();
        return mController;
    }

    private Controller createLocalOverlayController() {
        final DataSource source = mFragment.getDataSource();
        // A missing data source is treated as on-demand, so a null source yields a
        // DemandOverlayController.
        return (source != null && source.isLive()) ? new LiveOverlayController(
                mFragment, mPlayerView, mEventBus
        ) : new DemandOverlayController(mFragment, mPlayerView, mEventBus);
    }
}
