/*
 * Runs the jUPnP SetVolume action for a MediaRouter control request. The constructor stores the
 * target level, and createActionCallback builds the action callback against the request's
 * RenderingControl service. On success, the stored level is put in a Bundle under the key shared
 * with the get-volume request, and the Bundle goes to the MediaRouter callback. This is the level
 * that was asked for, not one read back from the renderer. On failure, the callback gets a fixed
 * error message with no extras.
 */
package com.calvezo.app.dlna;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

/**
 * Sets the renderer volume (0 to 100) through RenderingControl and returns it in a Bundle under
 * EXTRA_VOLUME_LEVEL.
 */
public class DlnaRouteSetVolumeControlRequest extends ADlnaRouteControlRequest {
    public static final String CONTROL_ACTION = "SetVolume";
    /**
     * Reuses the get request's key, so a caller reads the level from either result the same way.
     */
    public static final String EXTRA_VOLUME_LEVEL = DlnaRouteGetVolumeControlRequest.EXTRA_VOLUME_LEVEL;

    private final int mVolume;

    public DlnaRouteSetVolumeControlRequest(final ControlPoint controlPoint, final Service service,
            final MediaRouter.ControlRequestCallback callback, final int volume) {
        super(controlPoint, service, callback);
        mVolume = volume;
    }

    @Override
    public ActionCallback createActionCallback() {
        return new SetVolume(getService(), mVolume) {

            @Override
            public void success(final ActionInvocation invocation) {
                // With no callback, the result is dropped; the action has still run.
                if (getCallback() != null) {
                    final Bundle data = new Bundle();
                    data.putInt(EXTRA_VOLUME_LEVEL, mVolume);
                    getCallback().onResult(data);
                }
            }

            @Override
            public void failure(final ActionInvocation invocation, final UpnpResponse operation, final String defaultMessage) {
                if (getCallback() != null)
                    getCallback().onError("Failed to set renderer's volume!", null);
            }
        };
    }
}
