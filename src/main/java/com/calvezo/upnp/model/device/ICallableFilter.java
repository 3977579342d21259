package com.calvezo.upnp.model.device;

import java.util.concurrent.Callable;

/**
 * A filter over one device: set the device, then call it to learn whether the device passes.
 */
public interface ICallableFilter extends Callable<Boolean> {

    /**
     * Must be set before call(), which judges this device.
     */
    void setDevice(IUpnpDevice device);
}
