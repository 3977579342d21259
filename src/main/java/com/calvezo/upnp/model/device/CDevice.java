/*
 * Adapts a jUPnP device to IUpnpDevice. The id comes from the device's UDN, the name from its
 * details, and the service check from findService.
 */
package com.calvezo.upnp.model.device;

import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDAServiceType;

/**
 * An IUpnpDevice wrapping a jUPnP device.
 */
public class CDevice implements IUpnpDevice {

    private final Device mDevice;

    public CDevice(Device device) {
        mDevice = device;
    }

    public Device getDevice() {
        return mDevice;
    }

    @Override
    public String getUID() {
        return mDevice.getIdentity().getUdn().toString();
    }

    @Override
    public String getFriendlyName() {
        return mDevice.getDetails().getFriendlyName();
    }

    @Override
    public boolean asService(String serviceTypeName) {
        // Builds a service type in the standard UDA namespace from the bare name.
        return mDevice.findService(new UDAServiceType(serviceTypeName)) != null;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash code follow the wrapped device, so two wrappers built separately for
        // one device compare equal.
        return other instanceof CDevice && mDevice.equals(((CDevice) other).mDevice);
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    @Override
    public String toString() {
        return getFriendlyName() + " (" + getUID() + ")";
    }
}
