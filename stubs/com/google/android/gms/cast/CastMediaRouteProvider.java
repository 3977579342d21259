package com.google.android.gms.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import java.util.LinkedHashSet;

/**
 * Part of the Google Play services cast stand-in: stands in for the media route provider that
 * Play services adds to the system's router (the mediarouter stand-in adds it to each new
 * router). Once a discovery request names cast categories
 * ({@link CastMediaControlIntent#categoryForRemotePlayback}), it publishes the stand-in cast
 * device as a remote route in those categories, with its {@link CastDevice} in the extras; the
 * route's volume (0..20) is the device's.
 */
public final class CastMediaRouteProvider extends MediaRouteProvider {
    private final LinkedHashSet<String> mCategories = new LinkedHashSet<String>();

    public CastMediaRouteProvider(Context context) {
        super(context);
        StandInCastDevice.reset();
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request == null) {
            return;
        }
        boolean changed = false;
        for (String category : request.getSelector().getControlCategories()) {
            if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST_PREFIX)) {
                changed |= mCategories.add(category);
            }
        }
        if (changed) {
            publishRoute();
        }
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        if (!StandInCastDevice.DEVICE_ID.equals(routeId)) {
            return null;
        }
        return new RouteController() {
            @Override
            public void onSetVolume(int volume) {
                StandInCastDevice.getInstance().setVolume(volume);
                publishRoute();
            }

            @Override
            public void onUpdateVolume(int delta) {
                StandInCastDevice.getInstance().setVolume(StandInCastDevice.getInstance().getVolume() + delta);
                publishRoute();
            }
        };
    }

    private void publishRoute() {
        final StandInCastDevice device = StandInCastDevice.getInstance();
        final IntentFilter filter = new IntentFilter();
        for (String category : mCategories) {
            filter.addCategory(category);
        }
        final Bundle extras = new Bundle();
        device.getCastDevice().putInBundle(extras);
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder(StandInCastDevice.DEVICE_ID, StandInCastDevice.FRIENDLY_NAME)
                        .setDescription("Stand-in cast device")
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .setVolumeMax(StandInCastDevice.VOLUME_MAX)
                        .setVolume(device.getVolume())
                        .setExtras(extras)
                        .build())
                .build());
    }
}
