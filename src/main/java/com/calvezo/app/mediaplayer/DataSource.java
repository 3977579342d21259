package com.calvezo.app.mediaplayer;

import android.net.Uri;

/**
 * Describes media to play; everything except the start time is fixed at build time.
 */
public class DataSource {

    /**
     * Default title, creator and genre when the builder is not given one.
     */
    public static final String UNKNOWN_IDENTIFIER = "Unknown";

    private final Uri mUri;
    private final String mTitle;
    private final String mCreator;
    private final String mGenre;
    private final Uri mArtUri;
    private final boolean mUpnpEnabled;
    /**
     * Not final, because playback can move the start point after build.
     */
    private int mStartTime;

    private DataSource(Builder builder) {
        this.mUri = builder.uri;
        this.mTitle = builder.title;
        this.mCreator = builder.creator;
        this.mGenre = builder.genre;
        this.mArtUri = builder.artUri;
        this.mUpnpEnabled = builder.upnpEnabled;
        this.mStartTime = builder.startTime;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCreator() {
        return mCreator;
    }

    public String getGenre() {
        return mGenre;
    }

    public Uri getArtUri() {
        return mArtUri;
    }

    public boolean isUpnpEnabled() {
        return mUpnpEnabled;
    }

    public int getStartTime() {
        return mStartTime;
    }

    /**
     * Set the start time of the playback.
     * @param startTime start time
     */
    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }

    @Override
    public String toString() {
        // The start time is left out of this text.
        return new StringBuilder()
                .append("URI: ").append(mUri).append(", ")
                .append("title: ").append(mTitle).append(", ")
                .append("creator: ").append(mCreator).append(", ")
                .append("genre: ").append(mGenre).append(", ")
                .append("art URI: ").append(mArtUri).append(", ")
                .append("UPnP status: ").append(mUpnpEnabled ? "enabled" : "disabled")
                .toString();
    }

    /**
     * Fluent builder; only the URI is required, and no setter checks its argument for null.
     */
    public static class Builder {

        private Uri uri;
        /**
         * Setting null here replaces the default with null, not with UNKNOWN_IDENTIFIER.
         */
        private String title = UNKNOWN_IDENTIFIER;
        private String creator = UNKNOWN_IDENTIFIER;
        private String genre = UNKNOWN_IDENTIFIER;
        private Uri artUri = null;
        private boolean upnpEnabled = false;
        /**
         * Start time is 0 when unset; its unit is set by callers.
         */
        private int startTime = 0;

        public Builder(Uri uri) {
            this.uri = uri;
        }

        /**
         * Set the title of media data. 'Unknown' by default.
         * @param title the title of media data.
         * @return current instance of the {@link Builder} to build the {@link DataSource} object.
         */
        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the name of media data creator. 'Unknown' by default.
         * @param creator the name of media data creator.
         * @return current instance of the {@link Builder} to build the {@link DataSource} object.
         */
        public Builder setCreator(final String creator) {
            this.creator = creator;
            return this;
        }

        /**
         * Set the genre of media data. 'Unknown' by default.
         * @param genre the genre of media data.
         * @return current instance of the {@link Builder} to build the {@link DataSource} object.
         */
        public Builder setGenre(final String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Set the album art URI of the media data.
         * @param artUri album art URI of the media data.
         * @return current instance of the {@link Builder} to build the {@link DataSource} object.
         */
        public Builder setArtUri(final Uri artUri) {
            this.artUri = artUri;
            return this;
        }

        /**
         * Enable or disable UPnP (Universal Plug and Play) support.
         * @return current instance of the {@link Builder} to build the {@link DataSource} object.
         */
        public Builder setUpnpEnabled(boolean upnpEnabled) {
            this.upnpEnabled = upnpEnabled;
            return this;
        }

        /**
         * Set start time of the playback
         * @return current instance of the {@link Builder} to build the {@link DataSource} object.
         */
        public Builder setStartTime(int startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Create a new instance of {@link DataSource}.
         * @return new instance of {@link DataSource}
         */
        public DataSource build() {
            // Each call returns a new DataSource; later builder changes do not affect earlier
            // ones.
            return new DataSource(this);
        }
    }

}
