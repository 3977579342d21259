package com.calvezo.upnp.controller.main;

import com.calvezo.mediaplayer.MediaStateAggregator;
import com.calvezo.upnp.controller.service.IUpnpServiceController;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.upnp.model.renderer.IRemotePlayerUpnp;

import org.jupnp.controlpoint.ControlPoint;

/**
 * Provides methods to create objects related to DLNA classes.
 */
public interface IFactory {


    /**
     * Creates control point - used internally by devices to send requests.
     */
    ControlPoint createControlPoint();

    /**
     * Creates remote player. Specified state will be used as reflector of current state of properties, which
     * are managed by remote player, e.g. volume, looping, position, etc.
     */
    IRemotePlayerUpnp createRemotePlayer(ControlPoint controlPoint, IUpnpDevice upnpDevice, MediaStateAggregator stateAggregator);

    /**
     * Creates the controller that Dlna holds for the whole process. Dlna calls this once, so Dlna
     * must exist before createControlPoint is used.
     */
    IUpnpServiceController createUpnpServiceController();

    /**
     * Creates state that will be used to reflect the current renderer, e.g. duration, looping, playing mode, position, volume.
     */
    MediaStateAggregator createRendererState();
}
