package com.calvezo.upnp.model.device;

/**
 * An output device a media route is published for: its id and its name.
 */
public interface IOutputDevice {

    /**
     * The device's unique id (the media route id).
     */
    String getUID();

    /**
     * The name shown to the user (the media route name).
     */
    String getFriendlyName();
}
