/*
 * Identical layer handling to the base class, except the controls layer is the live variant; the
 * factory picks this class when the data source reports live content.
 */
package com.calvezo.player.controller.overlay;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.controls.LiveControlsLayerView;
import com.calvezo.player.core.view.PlayerView;

import de.greenrobot.event.EventBus;

/**
 * Controller for managing overlay layers for live content.
 */
public final class LiveOverlayController extends BaseOverlayController {

    public LiveOverlayController(VideoPlayerFragment fragment, PlayerView view, EventBus eventBus) {
        super(fragment, view, eventBus);
    }

    /**
     * Runs during the base constructor, before this class's constructor body, so only base getters
     * that are already set can be used here.
     */
    @Override
    protected LayerView createControlsLayerView() {
        return new LiveControlsLayerView(getFragment(), getEventBus());
    }
}
