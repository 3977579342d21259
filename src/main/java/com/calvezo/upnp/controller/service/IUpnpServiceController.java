package com.calvezo.upnp.controller.service;

import android.content.Context;

import com.calvezo.upnp.controller.discovery.RendererDiscovery;

/**
 * Binds and unbinds the app's UPnP service and gives its connection and the renderer discovery.
 */
public interface IUpnpServiceController {

    /**
     * The connection to the UPnP service.
     */
    UpnpServiceConnector getServiceConnector();

    /**
     * Binds the UPnP service, once.
     */
    void resume(Context context);

    /**
     * Unbinds the UPnP service.
     */
    void pause();

    /**
     * The discovery that the service connection reports the registry's devices to.
     */
    RendererDiscovery getRendererDiscovery();
}
