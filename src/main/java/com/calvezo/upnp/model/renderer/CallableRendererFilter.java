/*
 * Reports, through the Boolean from asService with the name "RenderingControl", whether the device
 * given to setDevice offers that service; setDevice must run before call, since a null device
 * makes call throw.
 */
package com.calvezo.upnp.model.renderer;

import com.calvezo.upnp.model.device.ICallableFilter;
import com.calvezo.upnp.model.device.IUpnpDevice;

public class CallableRendererFilter implements ICallableFilter {

    private IUpnpDevice mDevice;

    @Override
    public void setDevice(IUpnpDevice device){
        mDevice = device;
    }

    @Override
    public Boolean call() throws Exception {

        return mDevice.asService("RenderingControl");

    }
}
