/*
 * Turns the selected MediaRouter route into a jUPnP control point for the matching UPnP renderer.
 * The constructor registers a router callback. Selecting a route looks up the renderer and sets
 * the control point into a settable future. Unselecting clears the state and puts a fresh, unset
 * future in place. Callers should use getControlPointFuture rather than the field, so they can
 * wait until selection has finished.
 */
package com.calvezo.app.dlna;

import android.support.v7.media.MediaRouter;

import com.calvezo.app.upnp.AOutputDeviceController;
import com.calvezo.upnp.controller.main.Dlna;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import org.jupnp.controlpoint.ControlPoint;

public final class DlnaDeviceController extends AOutputDeviceController {
    public static final String CONTROL_CATEGORY         = "com.calvezo.CATEGORY_DLNA_ROUTE";

    private ControlPoint mControlPoint;
    private IUpnpDevice mRenderer;
    /**
     * A set SettableFuture keeps its value. A future obtained before destroyControlPoint therefore
     * still holds the old control point, and only the newly created future waits for the next
     * selection.
     */
    private SettableFuture<ControlPoint> mControlPointSettableFuture;

    public DlnaDeviceController() {
        super();
        setMediaRouterCallback(new MediaRouterCallback());
        mControlPointSettableFuture = SettableFuture.create();
    }

    private void initControlPoint(final MediaRouter.RouteInfo route) {
        mRenderer = deviceFromRoute(route);

        // If no discovered device matches the route, any earlier control point is cleared before
        // the error is reported.
        if (mRenderer == null) {
            destroyControlPoint();
            onError("Failed to init renderer!");
            return;
        }

        final boolean isUpnpServiceConnected = Dlna.getInstance().getUpnpServiceController().getServiceConnector().isConnected();
        // In this branch mRenderer is already set but the future stays unset. Anyone waiting on it
        // keeps waiting until a later selection succeeds.
        if (!isUpnpServiceConnected) {
            onError("UPnP service is not connected!");
            return;
        }

        final ControlPoint controlPoint = Dlna.getInstance().getFactory().createControlPoint();
        if (controlPoint == null) {
            mControlPoint = null;
            onError("Failed to create a control point!");
        } else {
            mControlPoint = controlPoint;
            if (mControlPointSettableFuture == null) {
                mControlPointSettableFuture = SettableFuture.create();
            }
            mControlPointSettableFuture.set(mControlPoint);
        }
    }

    private void destroyControlPoint() {
        mRenderer = null;
        mControlPoint = null;
        // A new unset future is created instead of nulling the field, so getControlPointFuture
        // never returns null after construction.
        mControlPointSettableFuture = SettableFuture.create();
    }

    public static IUpnpDevice deviceFromRoute(final MediaRouter.RouteInfo route) {
        if (route != null) {
            for (IUpnpDevice device : Dlna.getInstance().getUpnpServiceController().getServiceConnector().getDeviceList()) {
                // The match is on the end of the route ID because the provider publishes routes
                // with the device UID as their ID, and the router's route ID may carry a prefix
                // before it.
                if (route.getId().endsWith(device.getUID())) {
                    return device;
                }
            }
        }
        return null;
    }

    public IUpnpDevice getRenderer() {
        return mRenderer;
    }

    public ListenableFuture<ControlPoint> getControlPointFuture() {
        return mControlPointSettableFuture;
    }

    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo route) {
            initControlPoint(route);
        }

        @Override
        public void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo route) {
            final IUpnpDevice device = deviceFromRoute(route);
            // A missing device means the renderer was dropped from discovery, so the lost
            // connection is reported. The state is cleared in every case.
            if (device == null) {
                onError(String.format("Connection with route '%s' has been lost!", route.getName()));
            }
            destroyControlPoint();
        }
    }
}
