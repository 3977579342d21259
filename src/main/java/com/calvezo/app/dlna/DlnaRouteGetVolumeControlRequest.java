/*
 * Reads the renderer's current volume with the jUPnP GetVolume action on the given
 * RenderingControl service. On success it sends the level to the MediaRouter callback in a Bundle
 * under "VolumeLevel". On failure it sends a fixed error message. Both results are skipped when
 * there is no callback. CONTROL_ACTION is the intent action the factory matches for this request.
 */
package com.calvezo.app.dlna;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.renderingcontrol.callback.GetVolume;

public class DlnaRouteGetVolumeControlRequest extends ADlnaRouteControlRequest {
    public static final String CONTROL_ACTION = "GetVolume";
    /**
     * This is the same key that SetVolume requests use for their target level. The provider reads
     * it on the renderer's 0–100 scale.
     */
    public static final String EXTRA_VOLUME_LEVEL = "VolumeLevel";

    public DlnaRouteGetVolumeControlRequest(final ControlPoint controlPoint, final Service service, final MediaRouter.ControlRequestCallback callback) {
        super(controlPoint, service, callback);
    }

    @Override
    public ActionCallback createActionCallback() {
        return new GetVolume(getService()) {

            @Override
            public void received(final ActionInvocation invocation, final int volume) {
                // A null callback means nobody waits for the result, so the volume is dropped.
                if (getCallback() != null) {
                    final Bundle data = new Bundle();
                    data.putInt(EXTRA_VOLUME_LEVEL, volume);
                    getCallback().onResult(data);
                }
            }

            @Override
            public void failure(final ActionInvocation invocation, final UpnpResponse operation, final String defaultMessage) {
                // jUPnP's default message is not passed on. Callers get only the fixed text and a
                // null data bundle.
                if (getCallback() != null)
                    getCallback().onError("Failed to receive renderer's volume!", null);
            }
        };
    }
}
