/*
 * Connects the app's bound UPnP service to a device discovery that listens on the jUPnP registry.
 * When the service connects, the service is stored and the discovery is registered as a registry
 * listener. Devices already in the registry are then replayed to it as added, and a network search
 * is started so that new devices reach it through the listener. disconnect undoes this by removing
 * the listener and reporting every registry device as removed. mUpnpService is volatile, and the
 * readers copy it into a local once, so a null set by another thread cannot land between the check
 * and the use.
 */
package com.calvezo.upnp.controller.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calvezo.upnp.controller.discovery.DeviceDiscovery;
import com.calvezo.upnp.model.device.CDevice;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.registry.Registry;

/**
 * The connection to the app's UPnP service: once bound, feeds the registry's devices to the
 * discovery and searches the network for devices.
 */
public class UpnpServiceConnector implements ServiceConnection {

    private static final String TAG = UpnpServiceConnector.class.getName();

    private final DeviceDiscovery mDeviceDiscovery;
    /**
     * Null until the service connects, and again after disconnect or after the service is lost.
     */
    private volatile AndroidUpnpService mUpnpService;

    public UpnpServiceConnector(DeviceDiscovery deviceDiscovery) {
        mDeviceDiscovery = deviceDiscovery;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "UPnP service connected.");
        mUpnpService = (AndroidUpnpService) service;
        Registry registry = mUpnpService.getRegistry();
        // Devices registered before the listener existed are never reported to it, so the loop
        // below replays them.
        registry.addListener(mDeviceDiscovery);
        for (Device device : registry.getDevices()) {
            mDeviceDiscovery.deviceAdded(registry, device);
        }
        // Answers to the search come back as registry additions, which reach the discovery through
        // the listener added above.
        mUpnpService.getControlPoint().search();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "UPnP service disconnected.");
        // Only the reference is dropped here: unlike disconnect, the discovery is not told that
        // any device was removed.
        mUpnpService = null;
    }

    /**
     * Stops listening to the registry before the service is unbound; its devices go with it.
     */
    void disconnect() {
        AndroidUpnpService upnpService = mUpnpService;
        if (upnpService != null) {
            Registry registry = upnpService.getRegistry();
            // The listener goes first, so the registry sends no more events while the removals are
            // being reported.
            registry.removeListener(mDeviceDiscovery);
            for (Device device : registry.getDevices()) {
                mDeviceDiscovery.deviceRemoved(registry, device);
            }
        }
        // Android does not call onServiceDisconnected on a normal unbind, so the reference is
        // cleared here whether or not it was set.
        mUpnpService = null;
    }

    /**
     * The bound service, or null.
     */
    public AndroidUpnpService getUpnpService() {
        return mUpnpService;
    }

    public boolean isConnected() {
        return mUpnpService != null;
    }

    /**
     * The devices in the registry, none when not connected.
     */
    public List<IUpnpDevice> getDeviceList() {
        // A new list with new CDevice wrappers is built on each call, so callers may change it
        // freely.
        List<IUpnpDevice> devices = new ArrayList<IUpnpDevice>();
        AndroidUpnpService upnpService = mUpnpService;
        if (upnpService != null) {
            for (Device device : upnpService.getRegistry().getDevices()) {
                devices.add(new CDevice(device));
            }
        }
        return devices;
    }
}
