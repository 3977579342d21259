/*
 * Describes one output backend: its route control category, player factory class, device
 * controller, and an optional route provider, which may be null.
 */
package com.calvezo.app.upnp;

import android.support.v7.media.MediaRouteProvider;

import com.calvezo.app.widget.VideoViewExt;

public interface IOutputDeviceManagerPlugin {
	String getControlCategory();

    Class<? extends VideoViewExt.AMediaPlayerFactory> getPlayerFactory();

	AOutputDeviceController getOutputDeviceController();

	MediaRouteProvider getMediaRouteProvider();
}
