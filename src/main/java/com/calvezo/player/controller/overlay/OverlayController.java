package com.calvezo.player.controller.overlay;

import com.calvezo.player.controller.Controller;

/**
 * Layer based controller. Only the active layer view is visible.
 * For example in {@link Layer#LOADING} state only
 * {@link Layer#LOADING} view is visible.
 * All others layers contained by overlay layout are available too, but gone.
 */
public interface OverlayController extends Controller {

    /**
     * Defines available overlay layers.
     */
    public enum Layer {
        /**
         * Layer views are created in this declaration order.
         */
        IDLE,
        LOADING,
        PLAYBACK,
        CONTROLS,
        ERROR
    }

    /**
     * The active layer is the only visible one; the others stay in the layout but are gone.
     */
    void setLayer(final Layer view);

    Layer getLayer();
}
