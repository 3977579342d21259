/*
 * Turns a control intent into a request object by its action. "GetVolume" builds a volume read and
 * "SetVolume" builds a volume write with the "VolumeLevel" extra. Both target the renderer's
 * RenderingControl service. The intent, its action and the renderer must be non-null, and any
 * other action throws IllegalArgumentException. The inner per-action factories share the service
 * lookup helpers in their abstract base.
 */
package com.calvezo.app.dlna;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.calvezo.upnp.model.device.CDevice;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.google.common.base.Preconditions;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;

class DlnaRouteControlRequestFactory {

    private class DlnaRouteGetVolumeRequestFactory extends ADlnaRouteControlRequestFactory {
        @Override
        public ADlnaRouteControlRequest create(final Intent intent, final ControlPoint controlPoint, final IUpnpDevice renderer, final MediaRouter.ControlRequestCallback callback) {
            return new DlnaRouteGetVolumeControlRequest(controlPoint, getRenderingControlService(renderer), callback);
        }
    }

    private class DlnaRouteSetVolumeRequestFactory extends ADlnaRouteControlRequestFactory {
        @Override
        public ADlnaRouteControlRequest create(final Intent intent, final ControlPoint controlPoint, final IUpnpDevice renderer, final MediaRouter.ControlRequestCallback callback) {
            // The target volume must arrive as an int extra on the intent. Without extras the
            // request is rejected before any UPnP call.
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                throw new IllegalArgumentException("Target volume is not specified!");
            }
            final int volume = extras.getInt("VolumeLevel", -1);
            // -1 is the missing-key default, so an explicit -1 is also rejected. 0 is accepted.
            if (volume == -1) {
                throw new IllegalArgumentException("Target volume is not specified!");
            }
            return new DlnaRouteSetVolumeControlRequest(controlPoint, getRenderingControlService(renderer), callback, volume);
        }
    }

    private abstract class ADlnaRouteControlRequestFactory {
        public abstract ADlnaRouteControlRequest create(final Intent intent, final ControlPoint controlPoint, final IUpnpDevice renderer, final MediaRouter.ControlRequestCallback callback);

        public Service getRenderingControlService(final IUpnpDevice renderer) {
            // The renderer must be a CDevice, or the cast throws ClassCastException.
            final org.jupnp.model.meta.Device device = ((CDevice) renderer).getDevice();
            // findService gives null if the device has no RenderingControl service. For a
            // get-volume request, the base constructor's null check then throws.
            final Service controlService = device.findService(new UDAServiceType("RenderingControl"));
            return controlService;
        }

        public Service getAVTransportService(final IUpnpDevice renderer) {
            final org.jupnp.model.meta.Device device = ((CDevice) renderer).getDevice();
            final Service controlService = device.findService(new UDAServiceType("AVTransport"));
            return controlService;
        }
    }

    public ADlnaRouteControlRequest create(final Intent intent, final ControlPoint controlPoint, final IUpnpDevice renderer, final MediaRouter.ControlRequestCallback callback) {
        Preconditions.checkNotNull(intent, "Specified intent may not be null!");
        final String action = intent.getAction();
        Preconditions.checkNotNull(action, "Specified control action may not be null!");

        // The control point is not checked here. The request's base constructor checks it instead.
        Preconditions.checkNotNull(renderer, "Specified renderer may not be null!");

        ADlnaRouteControlRequestFactory factory;
        // The intent action selects the factory. The string is the same "GetVolume" used by
        // DlnaRouteGetVolumeControlRequest and by the provider's volume poll.
        if (action.equals(DlnaRouteGetVolumeControlRequest.CONTROL_ACTION)) {
            factory = new DlnaRouteGetVolumeRequestFactory();
        } else if (action.equals("SetVolume")) {
            factory = new DlnaRouteSetVolumeRequestFactory();
        } else {
            throw new IllegalArgumentException("Unsupported control action!");
        }
        return factory.create(intent, controlPoint, renderer, callback);
    }
}
