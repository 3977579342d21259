/*
 * Narrows device discovery to renderers. A device passes only if the base class filter accepts it
 * and one of its services offers a SetVolume action. It also supplies CallableRendererFilter as
 * the callable filter.
 */
package com.calvezo.upnp.controller.discovery;

import com.calvezo.upnp.model.device.CDevice;
import com.calvezo.upnp.model.device.ICallableFilter;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.upnp.model.renderer.CallableRendererFilter;

import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;

/**
 * Responsible for discovering renderers in network
 */
public class RendererDiscovery extends DeviceDiscovery {

    protected static final String TAG = RendererDiscovery.class.getName();

    @Override
    protected ICallableFilter getCallableFilter() {
        return new CallableRendererFilter();
    }

    @Override
    protected boolean filter(IUpnpDevice device) {

        // Both checks must pass; the base filter's rules still apply to renderers.
        final boolean shouldFilter = super.filter(device);
        // check if device is really suited to be renderer

        boolean isControllable = isControllable(device);
        return shouldFilter && isControllable;
    }

    /**
     * Returns false for wrappers that are not CDevice and for devices without services; null
     * services and null action arrays are skipped.
     */
    private boolean isControllable(IUpnpDevice device) {
        // check if device has SetVolume action in list of available actions on all services

        if (!(device instanceof CDevice)) {
            return false;
        }

        Device cDevice = ((CDevice) device).getDevice();
        if (!cDevice.hasServices()) {
            return false;
        }

        for (Service service : cDevice.getServices()) {
            if (service == null) {
                continue;
            }

            Action[] actions = service.getActions();
            if (actions == null) {
                continue;
            }

            for (Action action : actions) {
                // Exact, case-sensitive name match; the first SetVolume found on any service is
                // enough.
                if (action != null && action.getName().equals("SetVolume")) {
                    return true;
                }
            }
        }
        return false;
    }
}
