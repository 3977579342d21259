package com.calvezo.app.mediaplayer;

/**
 * Media player exception
 */
public abstract class MediaPlayerException extends Exception {

    /**
     * Creates a new instance of {@link MediaPlayerException} class
     *
     * @param message is a message.
     */
    public MediaPlayerException(String message) {
        // Abstract, so only the nested subclasses can be thrown, letting listeners tell error
        // kinds apart by type.
        super(message);
    }

    /**
     * Unsupported resource exception.
     */
    public static class UnsupportedResourceException extends MediaPlayerException {
        /**
         * Creates a new instance of {@link MediaPlayerException.UnsupportedResourceException} class
         *
         * @param message is a message.
         */
        public UnsupportedResourceException(String message) {
            super(message);
        }
    }

    /**
     * Sharing is not allowed exception.
     */
    public static class SharingIsNotAllowedException extends MediaPlayerException {
        /**
         * Creates a new instance of {@link SharingIsNotAllowedException} class
         *
         * @param message is a message.
         */
        public SharingIsNotAllowedException(String message) {
            super(message);
        }
    }

    /**
     * Connection to remote device lost exception.
     */
    public static class ConnectionLostException extends MediaPlayerException {
        /**
         * Creates a new instance of {@link ConnectionLostException} class
         *
         * @param message is a message.
         */
        public ConnectionLostException(String message) {
            super(message);
        }
    }
}
