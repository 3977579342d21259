package com.calvezo.upnp.model.config;

/**
 * DLNA settings of the app.
 */
public final class DlnaConfig {

    /**
     * Holds constants only and is never instantiated.
     */
    private DlnaConfig() {
    }

    /**
     * Protocol info of the media the app sends to renderers.
     */
    public static final class ProtocolInfo {

        /**
         * HTTP streamed video, the same MP4 type the Chromecast player announces.
         */
        public static final String DEFAULT_PROTOCOL_INFO = "http-get:*:video/mp4:*";

        /**
         * Likewise not instantiable.
         */
        private ProtocolInfo() {
        }
    }
}
