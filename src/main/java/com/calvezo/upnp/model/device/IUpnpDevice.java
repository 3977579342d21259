package com.calvezo.upnp.model.device;

/**
 * A discovered UPnP device; equal when it is the same device.
 */
public interface IUpnpDevice extends IOutputDevice {

    /**
     * Tells whether the device offers the UPnP service of the given type name, e.g.
     * "RenderingControl".
     */
    boolean asService(String serviceTypeName);
}
