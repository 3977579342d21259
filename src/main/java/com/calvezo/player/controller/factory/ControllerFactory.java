package com.calvezo.player.controller.factory;

import com.calvezo.player.controller.Controller;

/**
 * Factory to create {@link Controller} instance.
 */
public interface ControllerFactory {

    /**
     * Implementations may return a fresh controller on each call.
     */
    Controller createController();
}
