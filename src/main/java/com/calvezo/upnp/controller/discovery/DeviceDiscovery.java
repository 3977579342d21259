package com.calvezo.upnp.controller.discovery;

import com.calvezo.upnp.model.device.CDevice;
import com.calvezo.upnp.model.device.ICallableFilter;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import org.jupnp.model.meta.Device;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Listens to the UPnP registry, keeps the devices that pass the filter and tells its observers
 * about each one added or removed. A new observer first hears of the devices already known.
 */
public abstract class DeviceDiscovery extends DefaultRegistryListener {

    private static final String TAG = DeviceDiscovery.class.getName();

    /**
     * Copy-on-write lists let registry callbacks iterate them while observers or devices change on
     * another thread, without locking.
     */
    private final CopyOnWriteArrayList<IDeviceDiscoveryObserver> mObservers =
            new CopyOnWriteArrayList<IDeviceDiscoveryObserver>();
    private final CopyOnWriteArrayList<IUpnpDevice> mDevices = new CopyOnWriteArrayList<IUpnpDevice>();

    public DeviceDiscovery() {
        super();
    }

    /**
     * The filter a device must pass to be kept.
     */
    protected abstract ICallableFilter getCallableFilter();

    protected boolean filter(IUpnpDevice device) {
        ICallableFilter callableFilter = getCallableFilter();
        callableFilter.setDevice(device);
        // A filter that throws rejects the device instead of failing the registry callback.
        try {
            return callableFilter.call();
        } catch (Exception e) {
            Log.w(TAG, "Device filter failed for " + device, e);
            return false;
        }
    }

    /**
     * Adds an observer once, and tells it about the devices already known.
     */
    public void addObserver(IDeviceDiscoveryObserver observer) {
        // An observer already added is neither added nor replayed twice. The replay runs on the
        // caller's thread.
        if (mObservers.addIfAbsent(observer)) {
            for (IUpnpDevice device : mDevices) {
                observer.addedDevice(device);
            }
        }
    }

    public void removeObserver(IDeviceDiscoveryObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public void deviceAdded(Registry registry, Device device) {
        IUpnpDevice upnpDevice = new CDevice(device);
        // Filters first, then adds only if absent, so a device equal to one already kept is not
        // reported again.
        if (filter(upnpDevice) && mDevices.addIfAbsent(upnpDevice)) {
            Log.i(TAG, "Device added: " + upnpDevice);
            for (IDeviceDiscoveryObserver observer : mObservers) {
                observer.addedDevice(upnpDevice);
            }
        }
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
        // A fresh wrapper finds the kept device by equality. A device that failed the filter is
        // not found, so its removal is not reported.
        IUpnpDevice upnpDevice = new CDevice(device);
        if (mDevices.remove(upnpDevice)) {
            Log.i(TAG, "Device removed: " + upnpDevice);
            for (IDeviceDiscoveryObserver observer : mObservers) {
                observer.removedDevice(upnpDevice);
            }
        }
    }
}
