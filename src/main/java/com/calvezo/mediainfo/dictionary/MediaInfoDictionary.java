package com.calvezo.mediainfo.dictionary;

import android.net.Uri;

/**
 * Contains schema related definitions that define a content providers structure.
 */
public abstract class MediaInfoDictionary {

    public static final String PROVIDER_NAME = "com.pideostv.android.aff96825Rj.provider.MediaInfoProvider";

    private static Uri buildContentUri(final String path) {
        if (path == null) {
            throw new NullPointerException("Content ID must not be null.");
        }
        // The path is appended as is, without encoding, so table names are expected to be plain
        // URI path segments.
        final String uriString = "content://" + PROVIDER_NAME + "/" + path;
        return Uri.parse(uriString);
    }

    /**
     * A table that contains recommended media resources.
     */
    public abstract static class RecommendedMediaTable {
        /**
         * The name of the table.
         */
        public static final String TABLE_NAME = "recommended_media";
        /**
         * The URI of the table.
         */
        public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

        // table columns
        /**
         * The ID of the recommended media resource.
         */
        public static final String ID = "_id";
        /**
         * The title of the recommended media resource.
         */
        public static final String TITLE = "title";
        /**
         * The description of the recommended media resource.
         */
        public static final String DESCRIPTION = "description";
        /**
         * The type of the recommended content.
         *
         * @see com.calvezo.mediainfo.model.media.MediaType
         */
        public static final String TYPE = "type";
        /**
         * The URI that leads to online content.
         */
        public static final String WEB_RESOURCE_URI = "web_resource_uri";
        /**
         * The URI that leads to content inside of an application.
         */
        public static final String APP_RESOURCE_URI = "app_resource_uri";
    }

    /**
     * A table that contains recommended images for the corresponding media resource.
     *
     * A certain image may be associated with a content record by the corresponding recommendation ID.
     *
     * @see MediaInfoDictionary.RecommendedMediaTable
     */
    public abstract static class RecommendedMediaImagesTable {
        /**
         * The name of the table.
         */
        public static final String TABLE_NAME = "recommended_media_images";
        /**
         * The URI of the table.
         */
        public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

        // table columns
        /**
         * The ID of the image record.
         */
        public static final String ID = "_id";
        /**
         * The recommendation ID.
         *
         * @see MediaInfoDictionary.RecommendedMediaTable#ID
         */
        public static final String RECOMMENDATION_ID = "recommendation_id";
        /**
         * The type of the recommendation.
         */
        public static final String RECOMMENDATION_TYPE = "recommendation_type";
        /**
         * The URI that leads to corresponding image.
         */
        public static final String RESOURCE_URI = "resource_uri";
        /**
         * The width of the image.
         */
        public static final String WIDTH = "width";
        /**
         * The height of the image.
         */
        public static final String HEIGHT = "height";
    }

    /**
     * A table that contains information about last watched records.
     */
    public abstract static class LastWatchedMediaTable {
        /**
         * The name of the table.
         */
        public static final String TABLE_NAME = "last_watched_media";
        /**
         * The URI of the table.
         */
        public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

        // table columns
        /**
         * The ID of the record.
         */
        public static final String ID = "_id";
        /**
         * The title of the record.
         */
        public static final String TITLE = "title";
        /**
         * The description of the record.
         */
        public static final String DESCRIPTION = "description";
        /**
         * The type of the record.
         *
         * @see com.calvezo.mediainfo.model.media.MediaType
         */
        public static final String TYPE = "type";
        /**
         * The URI of the poster image.
         */
        public static final String IMAGE_URI = "image_uri";
        /**
         * The URI that leads to affiliated application.
         */
        public static final String APP_RESOURCE_URI = "app_resource_uri";
        /**
         * The date and time when the record has been watched last time.
         */
        public static final String TIME_WATCHED = "time_watched";
        /**
         * The duration of the record.
         */
        public static final String DURATION = "duration";
    }

}
