/*
 * Publishes discovered UPnP renderers as remote-playback MediaRouter routes and handles their
 * control requests. The service is resumed while a discovery request is active and paused when
 * there is none, and the provider observes renderer discovery. Each add or remove rebuilds the
 * whole route descriptor on the handler's thread. Volume is kept on a 0–20 route scale and
 * converted to the renderer's 0–100 scale. A route controller forwards GetVolume and SetVolume
 * intents to the request handler, and it polls the renderer's volume while its route is selected.
 */
package com.calvezo.app.dlna;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.upnp.controller.discovery.IDeviceDiscoveryObserver;
import com.calvezo.upnp.controller.main.Dlna;
import com.calvezo.upnp.controller.service.IUpnpServiceController;
import com.calvezo.upnp.model.device.IOutputDevice;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.upnp.model.renderer.RemotePlayerStateUpdater;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DlnaMediaRouteProvider extends MediaRouteProvider implements IDeviceDiscoveryObserver {
    public static final String CATEGORY_DLNA_ROUTE      = "com.calvezo.CATEGORY_DLNA_ROUTE";

    private static final String DLNA_RENDERER_DESCRIPTION = "DLNA renderer";
    /**
     * This is the route's volume range. getRelativeVolumeLevel and getAbsoluteVolumeLevel convert
     * between it and the renderer's 0–100 range.
     */
    private static final int DLNA_ROUTE_MAX_VOLUME = 20;

    /**
     * A copy-on-write list is used, so the posted publish task can iterate a snapshot while
     * discovery callbacks add or remove devices.
     */
    private final CopyOnWriteArrayList<IOutputDevice> mOutputDevices;
    private final Handler mUiHandler;

    /**
     * One level is shared by all routes and controllers of this provider, and every published
     * route shows it.
     */
    private int mCurrentVolumeLevel;

    public DlnaMediaRouteProvider(final Context context) {
        super(context);

        mOutputDevices = Lists.newCopyOnWriteArrayList();
        mUiHandler = new Handler();
        mCurrentVolumeLevel = OutputDeviceManager.getInstance().getVolume(1);
    }

    public void initialize() {
        final IUpnpServiceController upnpServiceController = Dlna.getInstance().getUpnpServiceController();
        upnpServiceController.resume(CalveZoTV.getInstance());

        // The provider is added as an observer each time a discovery request starts. release only
        // pauses the service and does not remove the observer.
        upnpServiceController.getRendererDiscovery().addObserver(this);
    }

    public void release() {
        final IUpnpServiceController upnpServiceController = Dlna.getInstance().getUpnpServiceController();
        upnpServiceController.pause();
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        super.onDiscoveryRequestChanged(request);

        // Initialize and release DLNA provider depending whether it is active or not.
        if (request != null) {
            initialize();
        } else {
            release();
        }
    }

    @Override
    public RouteController onCreateRouteController(final String routeId) {
        // The route ID is not used here. Each controller acts on whatever renderer
        // DlnaDeviceController has selected.
        return new DlnaRouteController();
    }

    private void publishRoutes() {
        // The Handler was created on the constructing thread's looper. Discovery callbacks from
        // other threads therefore still build and set the descriptor on that thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
                // The descriptor is rebuilt from the full list on each call, so routes for removed
                // devices disappear from it.
                for (IOutputDevice renderer : mOutputDevices) {
                    builder.addRoute(new MediaRouteDescriptor.Builder(renderer.getUID(), renderer.getFriendlyName())
                            .addControlFilters(getControlFilters())
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .setVolumeMax(DLNA_ROUTE_MAX_VOLUME)
                            .setVolume(mCurrentVolumeLevel)
                            .setDescription(DLNA_RENDERER_DESCRIPTION)
                            .build());
                }
                setDescriptor(builder.build());
            }
        });
    }

    private List<IntentFilter> getControlFilters() {
        final IntentFilter filter = new IntentFilter();
        // Each route accepts only intents in this category, which ties MediaRouter control
        // requests to DlnaRouteController.
        filter.addCategory(CATEGORY_DLNA_ROUTE);
        return Lists.newArrayList(filter);
    }

    @Override
    public void addedDevice(final IUpnpDevice device) {
        if (device != null) {
            // indexOf uses equals. A device already in the list is replaced in place, which
            // refreshes its data without adding a duplicate route.
            int indexOfDevice = mOutputDevices.indexOf(device);
            if (indexOfDevice >= 0) {
                mOutputDevices.set(indexOfDevice, device);
            } else {
                mOutputDevices.add(device);
            }
            publishRoutes();
        }
    }

    @Override
    public void removedDevice(final IUpnpDevice device) {
        // Routes are republished even if the device was not in the list.
        mOutputDevices.remove(device);
        publishRoutes();
    }

    /**
     * Controls the selected DLNA route. It delegates control intents to a request handler, keeps
     * the shared volume on the 0–20 scale and polls the renderer's volume from select to unselect.
     */
    public class DlnaRouteController extends RouteController {
        private RendererVolumeUpdater mRendererVolumeUpdater;
        private DlnaRouteControlRequestHandler mControlRequestHandler;

        public DlnaRouteController() {
            mControlRequestHandler = new DlnaRouteControlRequestHandler();
        }

        @Override
        public boolean onControlRequest(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
            mControlRequestHandler.handle(intent, callback);
            // Returning true means the request is accepted. The result or error comes later
            // through the callback, after the control point future completes.
            return true;
        }

        @Override
        public void onSelect() {
            startVolumeUpdater();
        }

        @Override
        public void onUnselect() {
            stopVolumeUpdater();
        }

        private void startVolumeUpdater() {
            final Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent();
                    intent.setAction(DlnaRouteGetVolumeControlRequest.CONTROL_ACTION);
                    // This reuses this controller's own request path, so the poll waits on the
                    // same control point future as requests from outside.
                    onControlRequest(intent, new MediaRouter.ControlRequestCallback() {

                        @Override
                        public void onResult(final Bundle data) {
                            if (data != null) {
                                // -1 marks a reply without a volume, and such replies are ignored.
                                int level = data.getInt(DlnaRouteGetVolumeControlRequest.EXTRA_VOLUME_LEVEL, -1);
                                if (level != -1) {
                                    // The renderer's 0–100 value is scaled down with integer
                                    // division. For example, 73 gives 73*20/100 = 14.
                                    mCurrentVolumeLevel = getAbsoluteVolumeLevel(level);
                                    final MediaRouter.RouteInfo route = OutputDeviceManager.getInstance().getSelectedRoute();
                                    // Routes are republished only when the level differs from what
                                    // the selected route shows, so an unchanged poll does not
                                    // rebuild the descriptor.
                                    if (route != null && route.getVolume() != mCurrentVolumeLevel) {
                                        publishRoutes();
                                    }
                                }
                            }
                        }
                    });
                }
            };
            mRendererVolumeUpdater = new RendererVolumeUpdater(updateTask);
            mRendererVolumeUpdater.start();
        }

        private void stopVolumeUpdater() {
            if (mRendererVolumeUpdater != null) {
                mRendererVolumeUpdater.stop();
            }
        }

        @Override
        public void onSetVolume(final int volume) {
            mCurrentVolumeLevel = getNormalizedVolumeLevel(volume);
            publishRoutes();
            setRemoteVolume(getRelativeVolumeLevel(mCurrentVolumeLevel));
        }

        @Override
        public void onUpdateVolume(final int volumeDelta) {
            // The delta is applied on the route scale and then clamped. For example, 19 + 3 = 22
            // is clamped to 20, which is sent to the renderer as 100.
            mCurrentVolumeLevel = getNormalizedVolumeLevel(mCurrentVolumeLevel + volumeDelta);
            publishRoutes();
            setRemoteVolume(getRelativeVolumeLevel(mCurrentVolumeLevel));
        }

        private void setRemoteVolume(final int volume) {
            final Intent intent = new Intent();
            intent.setAction("SetVolume");
            intent.putExtra("VolumeLevel", volume);
            // No callback is passed, so the result of the set request is not reported. The handler
            // checks for a null callback before reporting errors.
            onControlRequest(intent, null);
        }

        private int getRelativeVolumeLevel(final int absoluteVolumeLevel) {
            final int maxDeviceVolumeLevel = 100;
            // Scales up with integer math, for example 15 gives 15*100/20 = 75. Every value from 0
            // to 20 maps to a multiple of 5 and converts back unchanged.
            return absoluteVolumeLevel * maxDeviceVolumeLevel / DLNA_ROUTE_MAX_VOLUME;
        }

        private int getAbsoluteVolumeLevel(final int relativeVolumeLevel) {
            final int maxDeviceVolumeLevel = 100;
            return relativeVolumeLevel * DLNA_ROUTE_MAX_VOLUME / maxDeviceVolumeLevel;
        }

        private int getNormalizedVolumeLevel(final int volume) {
            // Clamps to the 0–20 route range, so -3 becomes 0 and 25 becomes 20.
            return Math.max(Math.min(volume, DLNA_ROUTE_MAX_VOLUME), 0);
        }

        private class RendererVolumeUpdater extends RemotePlayerStateUpdater {
            private RendererVolumeUpdater(final Runnable updateTask) {
                super(updateTask);
            }

            @Override
            protected boolean isReady() {
                return true;
            }
        }
    }
}
