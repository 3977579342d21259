package com.calvezo.mediainfo.model.media;

import java.util.Locale;

/**
 * Kinds of media the app tracks and recommends. The lower-case name is the token stored in the
 * database, sent in URIs and in the recommendations path, and read from the server's JSON.
 */
public enum MediaType {
    CHANNEL,
    RECORDING,
    VOD;

    /**
     * Returns the type named by the given token, in any case, or null for null or an unknown
     * token.
     */
    public static MediaType determineResourceType(String type) {
        if (type == null) {
            return null;
        }
        for (MediaType mediaType : values()) {
            // Compares against the lower-case name from toString() ignoring case, so "VOD" and
            // "vod" both match.
            if (mediaType.toString().equalsIgnoreCase(type)) {
                return mediaType;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Locale.US keeps the token the same on devices whose locale lower-cases letters
        // differently.
        return super.toString().toLowerCase(Locale.US);
    }
}
