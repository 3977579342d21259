package com.calvezo.player.core.factory;

import com.calvezo.player.core.Player;

/**
 * Builds the player that plays the fragment's current data source.
 */
public interface PlayerFactory {

    /**
     * Each call builds a player from the data source current at that moment.
     */
    Player createPlayer();
}
