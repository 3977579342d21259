/*
 * DLNA backend: it owns a device controller and a route provider created once per instance. The
 * manager adds the provider to the media router when attaching and removes it when detaching.
 */
package com.calvezo.app.upnp;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;

import com.calvezo.app.dlna.DlnaDeviceController;
import com.calvezo.app.dlna.DlnaMediaRouteProvider;
import com.calvezo.app.widget.VideoViewExt;
import com.google.common.base.Preconditions;

public class PluginDlna implements IOutputDeviceManagerPlugin {
    private final AOutputDeviceController mOutputDeviceController;
    private final MediaRouteProvider mMediaRouteProvider;

    public PluginDlna(Context aContext) {
        Preconditions.checkNotNull(aContext, "Specified context may not be null!");
        mOutputDeviceController = new DlnaDeviceController();
        // The same provider instance is returned every time, so the router's removeProvider
        // matches the earlier addProvider.
        mMediaRouteProvider = new DlnaMediaRouteProvider(aContext);
    }

    @Override
    public String getControlCategory() {
        // The manager builds its route selector from this category and checks the selected route
        // against it to choose the DLNA player factory.
        return "com.calvezo.CATEGORY_DLNA_ROUTE";
    }

    @Override
    public Class<? extends VideoViewExt.AMediaPlayerFactory> getPlayerFactory() {
        return VideoViewExt.DlnaMediaPlayerFactory.class;
    }

    @Override
    public AOutputDeviceController getOutputDeviceController() {
        return mOutputDeviceController;
    }

    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        return mMediaRouteProvider;
    }
}
