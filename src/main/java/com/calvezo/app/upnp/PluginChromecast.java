/*
 * Chromecast backend: it builds its device controller from the context, picks the Chromecast
 * player factory, and supplies no route provider of its own.
 */
package com.calvezo.app.upnp;

import android.content.Context;
import android.support.v7.media.MediaRouteProvider;

import com.calvezo.app.chromecast.ChromecastDeviceController;
import com.calvezo.app.widget.VideoViewExt;
import com.google.common.base.Preconditions;

public class PluginChromecast implements IOutputDeviceManagerPlugin {
    private final AOutputDeviceController mOutputDeviceController;

    public PluginChromecast(Context aContext) {
        Preconditions.checkNotNull(aContext, "Specified context may not be null!");
        // The controller is created once here and returned on every call, so its router callback
        // stays the same object the manager adds and removes.
        mOutputDeviceController = new ChromecastDeviceController(aContext);
    }

    @Override
    public String getControlCategory() {
        return ChromecastDeviceController.CONTROL_CATEGORY;
    }

    @Override
    public Class<? extends VideoViewExt.AMediaPlayerFactory> getPlayerFactory() {
        return VideoViewExt.ChromecastPlayerFactory.class;
    }

    @Override
    public AOutputDeviceController getOutputDeviceController() {
        return mOutputDeviceController;
    }

    @Override
    public MediaRouteProvider getMediaRouteProvider() {
        // Null tells the manager to add no provider to the router for this backend.
        return null;
    }
}
