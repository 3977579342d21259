package com.calvezo.upnp.controller.discovery;

import com.calvezo.upnp.model.device.IUpnpDevice;

/**
 * Device discovery observer.
 */
public interface IDeviceDiscoveryObserver {

    /**
     * Added device handler.
     */
    void addedDevice(IUpnpDevice device);

    /**
     * Removed device handler.
     */
    void removedDevice(IUpnpDevice device);
}
