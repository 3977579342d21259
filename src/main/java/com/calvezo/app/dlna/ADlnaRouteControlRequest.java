/*
 * Base class for one UPnP action sent to a renderer's service through a jUPnP control point. A
 * subclass builds the action callback, which reads the service and the MediaRouter callback
 * through the getters. execute then hands that callback to the control point. The control point
 * and service must be non-null. The MediaRouter callback may be null, so subclasses check it
 * before reporting.
 */
package com.calvezo.app.dlna;

import android.support.v7.media.MediaRouter;

import com.google.common.base.Preconditions;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;

public abstract class ADlnaRouteControlRequest {
    private ControlPoint mControlPoint;
    private Service mService;
    private MediaRouter.ControlRequestCallback mCallback;

    public ADlnaRouteControlRequest(final ControlPoint controlPoint, final Service service, final MediaRouter.ControlRequestCallback callback) {
        Preconditions.checkNotNull(controlPoint, "Specified control point may not be null!");
        Preconditions.checkNotNull(service, "Specified execution service may not be null!");

        mControlPoint = controlPoint;
        mService = service;

        // The callback is not checked for null, because requests such as set-volume may be sent
        // without anyone waiting for a reply.
        mCallback = callback;
    }

    public abstract ActionCallback createActionCallback();

    /**
     * A new ActionCallback is built on each call, so each execution gets its own jUPnP invocation.
     */
    public void execute() {
        ActionCallback callback = createActionCallback();
        getControlPoint().execute(callback);
    }

    public ControlPoint getControlPoint() {
        return mControlPoint;
    }

    public Service getService() {
        return mService;
    }

    public MediaRouter.ControlRequestCallback getCallback() {
        return mCallback;
    }
}
