package com.calvezo.player.controller;

/**
 * A player part that lives with the fragment or its view: destroy() unregisters it from the bus
 * and removes what it added to the view.
 */
public interface Controller {

    /**
     * Call this when the fragment or its view goes away.
     */
    void destroy();
}
