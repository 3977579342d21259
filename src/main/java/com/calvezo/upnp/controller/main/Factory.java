/*
 * Implements IFactory for the UPnP layer. The control point comes from the Android UPnP service
 * held by the Dlna singleton's service connector, and is null while that service is absent. Remote
 * players require all arguments, and renderer state is seeded with idle defaults.
 */
package com.calvezo.upnp.controller.main;

import com.calvezo.mediaplayer.DurationState;
import com.calvezo.mediaplayer.LoopingState;
import com.calvezo.mediaplayer.MediaStateAggregator;
import com.calvezo.mediaplayer.PlayingState;
import com.calvezo.mediaplayer.PositionState;
import com.calvezo.mediaplayer.VolumeState;
import com.calvezo.upnp.controller.service.IUpnpServiceController;
import com.calvezo.upnp.controller.service.UpnpServiceConnector;
import com.calvezo.upnp.controller.service.UpnpServiceController;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.upnp.model.renderer.IRemotePlayerUpnp;
import com.calvezo.upnp.model.renderer.RemotePlayerUpnp;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ControlPoint;

public class Factory implements IFactory {

    @Override
    public ControlPoint createControlPoint() {
        // Stays null when the connector has no service yet, so callers must handle a null result.
        ControlPoint cp = null;

        IUpnpServiceController iUpnpServiceController = Dlna.getInstance().getUpnpServiceController();

        UpnpServiceConnector usc = iUpnpServiceController.getServiceConnector();
        AndroidUpnpService androidUpnpService = usc.getUpnpService();
        if (androidUpnpService != null) {
            cp = androidUpnpService.getControlPoint();
        }

        return cp;
    }

    @Override
    public IRemotePlayerUpnp createRemotePlayer(ControlPoint controlPoint, IUpnpDevice upnpDevice, MediaStateAggregator mediaStateAggregator) {
        // Any null argument raises IllegalArgumentException before construction.
        if (controlPoint == null || upnpDevice == null || mediaStateAggregator == null) {
            throw new IllegalArgumentException("Specified arguments may not be null!");
        }

        return new RemotePlayerUpnp(controlPoint, upnpDevice, mediaStateAggregator);
    }

    @Override
    public IUpnpServiceController createUpnpServiceController() {
        return new UpnpServiceController();
    }

    @Override
    public MediaStateAggregator createRendererState() {
        // Each call builds a new aggregator in the state of an idle renderer: duration 0, not
        // looping, stopped, position 0, volume 0.
        return new MediaStateAggregator()
            .putState(new DurationState(0))
            .putState(new LoopingState(false))
            .putState(new PlayingState(PlayingState.State.STOP))
            .putState(new PositionState(0))
            .putState(new VolumeState(0));
    }
}
