/*
 * Overlay controller for on-demand content: it keeps all of the base layer handling and replaces
 * only the controls layer view with one built from the fragment and the event bus.
 */
package com.calvezo.player.controller.overlay;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.controls.DemandControlsLayerView;
import com.calvezo.player.core.view.PlayerView;

import de.greenrobot.event.EventBus;

public final class DemandOverlayController extends BaseOverlayController {

    public DemandOverlayController(VideoPlayerFragment fragment, PlayerView view, EventBus eventBus) {
        super(fragment, view, eventBus);
    }

    /**
     * Called from the base constructor before this constructor's body runs, so it may use only
     * what the base class has already set.
     */
    @Override
    protected LayerView createControlsLayerView() {
        return new DemandControlsLayerView(getFragment(), getEventBus());
    }
}
