/*
 * Runs MediaRouter control intents against the selected DLNA renderer once its control point
 * exists. On construction it looks up DlnaDeviceController and takes its control point future.
 * handle waits on that future, then checks the renderer, then builds a request through the factory
 * and executes it. Errors go to the MediaRouter callback when one is given.
 */
package com.calvezo.app.dlna;

import android.content.Intent;
import android.support.v7.media.MediaRouter;

import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.jupnp.controlpoint.ControlPoint;

class DlnaRouteControlRequestHandler {

    /**
     * This future is taken once in init. If DlnaDeviceController later puts a new future in place,
     * this handler does not see it.
     */
    private ListenableFuture<ControlPoint> mControlPointFuture;
    private DlnaDeviceController mDlnaDeviceController;
    private DlnaRouteControlRequestFactory mControlRequestFactory;

    public DlnaRouteControlRequestHandler() {
        init();
    }

    private void init() {
        mDlnaDeviceController = OutputDeviceManager.getInstance().getOutputDeviceController(DlnaDeviceController.class);
        // handle needs a registered DlnaDeviceController, because the future and factory are set
        // only when one is found.
        if (mDlnaDeviceController != null) {
            mControlPointFuture = mDlnaDeviceController.getControlPointFuture();
            mControlRequestFactory = new DlnaRouteControlRequestFactory();
        }
    }

    public void handle(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        Preconditions.checkNotNull(intent, "Specified intent may not be null");

        // If the control point is already set, the callback runs right away. Otherwise it runs
        // when initControlPoint sets it.
        Futures.addCallback(mControlPointFuture, new FutureCallback<ControlPoint>() {
            @Override
            public void onSuccess(final ControlPoint controlPoint) {
                if (controlPoint == null) {
                    // A null control point is sent down the failure path, so the caller sees the
                    // same "not ready" error.
                    this.onFailure(new IllegalStateException("Control point is null!"));
                    return;
                }

                final IUpnpDevice renderer = mDlnaDeviceController.getRenderer();
                // The renderer is read when the callback runs, not when the request was made, so a
                // route change in between sends the request to the current renderer.
                if (renderer == null) {
                    if (callback != null)
                        callback.onError("DLNA renderer is null!", null);
                    return;
                }

                process(intent, controlPoint, renderer, callback);
            }

            @Override
            public void onFailure(final Throwable t) {
                if (callback != null)
                    callback.onError("DLNA control point is not ready!", null);
            }
        });
    }

    private void process(final Intent intent, final ControlPoint controlPoint, final IUpnpDevice renderer, final MediaRouter.ControlRequestCallback callback) {
        // The factory can throw IllegalArgumentException for an unknown action or a missing
        // volume. That exception is thrown here inside the future callback, not through the
        // MediaRouter callback.
        final ADlnaRouteControlRequest request = mControlRequestFactory.create(intent, controlPoint, renderer, callback);
        request.execute();
    }
}
