package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services' {@code CastMediaControlIntent} (play-services-cast is not
 * served): the media route control categories of cast devices. The stand-in device runs any
 * receiver application it is asked for.
 */
public final class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
    static final String CATEGORY_CAST_PREFIX = "com.google.android.gms.cast.CATEGORY_CAST";
    private static final String CATEGORY_CAST_REMOTE_PLAYBACK = "com.google.android.gms.cast.CATEGORY_CAST_REMOTE_PLAYBACK";

    private CastMediaControlIntent() {
    }

    /**
     * The category of cast devices that can run the given receiver application.
     */
    public static String categoryForRemotePlayback(String applicationId) {
        if (applicationId == null || applicationId.length() == 0) {
            throw new IllegalArgumentException("applicationId cannot be null or empty");
        }
        return CATEGORY_CAST_REMOTE_PLAYBACK + "/" + applicationId;
    }
}
