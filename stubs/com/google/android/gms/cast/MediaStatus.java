package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services' {@code MediaStatus} (play-services-cast is not served): the
 * state of the media on a cast device, with the library's player state values.
 */
public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final MediaInfo mMediaInfo;
    private final int mPlayerState;
    private final long mStreamPosition;

    MediaStatus(MediaInfo mediaInfo, int playerState, long streamPosition) {
        mMediaInfo = mediaInfo;
        mPlayerState = playerState;
        mStreamPosition = streamPosition;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }
}
