package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services' {@code MediaInfo} (play-services-cast is not served): what a
 * cast device is asked to load.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_INVALID = -1;
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String mContentId;
    /**
     * The stream type is stored but has no getter here, unlike the library's getStreamType; the
     * library's stream duration and custom data are absent as well.
     */
    private int mStreamType = STREAM_TYPE_INVALID;
    private String mContentType;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    /**
     * Builds the media info; as in the library, stream type and content type are required.
     */
    public static class Builder {
        private final MediaInfo mMediaInfo;

        public Builder(String contentId) {
            if (contentId == null || contentId.length() == 0) {
                throw new IllegalArgumentException("Content ID cannot be empty");
            }
            mMediaInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            if (streamType < STREAM_TYPE_INVALID || streamType > STREAM_TYPE_LIVE) {
                throw new IllegalArgumentException("invalid stream type");
            }
            mMediaInfo.mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mMediaInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMediaInfo.mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            if (mMediaInfo.mContentType == null || mMediaInfo.mContentType.length() == 0) {
                throw new IllegalArgumentException("content type cannot be null or empty");
            }
            if (mMediaInfo.mStreamType == STREAM_TYPE_INVALID) {
                throw new IllegalArgumentException("a valid stream type must be specified");
            }
            return mMediaInfo;
        }
    }
}
