/*
 * Controls a remote UPnP renderer: the transport and volume commands return a PendingResult that
 * is settled later, while the update methods and the state updater refresh stored renderer state
 * and return nothing.
 */
package com.calvezo.upnp.model.renderer;

import org.jupnp.support.model.item.Item;

public interface IRemotePlayerUpnp {

    void stopStateUpdater();

    void startStateUpdater();

    PendingResult<Void> start();

    PendingResult<Void> stop();

    PendingResult<Void> pause();

    PendingResult<Void> seek(int offset);

    PendingResult<Integer> setVolume(int volume);

    PendingResult<Void> load(Item item);

    void updateFull();

    void updatePosition();

    void updateVolume();

}
