/*
 * Holds one last-watched record: its identifier, display text, media type, image and in-app URIs,
 * duration and time watched. The constructor fixes every field except the time watched, which
 * setTimeWatched changes in place. The type arrives as a string and is parsed into a MediaType
 * once, at construction. toString renders all fields for logging.
 */
package com.calvezo.mediainfo.model.lastwatched;

import com.calvezo.mediainfo.model.media.MediaType;

/**
 * One last-watched record: what was watched, where to open it in the app, its duration and the
 * time spent watching it.
 */
public final class LastWatchedMediaInfo {

    private String mId;
    private String mTitle;
    private String mDescription;
    private MediaType mType;
    private String mImageUri;
    private String mAppResourceUri;
    private long mDuration;
    /**
     * The only field with a setter; the shorter constructor starts it at 0.
     */
    private long mTimeWatched;

    public LastWatchedMediaInfo(String id, String title, String description, String type,
                                String imageUri, String appResourceUri, long duration) {
        // A record made without a time watched starts at 0.
        this(id, title, description, type, imageUri, appResourceUri, duration, 0);
    }

    public LastWatchedMediaInfo(String id, String title, String description, String type,
                                String imageUri, String appResourceUri, long duration, long timeWatched) {
        mId = id;
        mTitle = title;
        mDescription = description;
        // The token is matched against CHANNEL, RECORDING and VOD in any case: "Vod" gives VOD,
        // while null or an unknown token such as "movie" leaves mType null.
        mType = MediaType.determineResourceType(type);
        mImageUri = imageUri;
        mAppResourceUri = appResourceUri;
        mDuration = duration;
        mTimeWatched = timeWatched;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public MediaType getType() {
        return mType;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getAppResourceUri() {
        return mAppResourceUri;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getTimeWatched() {
        return mTimeWatched;
    }

    /**
     * Updates the record in place, so every holder of this instance sees the new value.
     */
    public void setTimeWatched(long timeWatched) {
        mTimeWatched = timeWatched;
    }

    @Override
    public String toString() {
        final StringBuilder info = new StringBuilder("LastWatchedMediaInfo{");
        info.append("Id=").append(mId);
        info.append(", Title='").append(mTitle).append('\'');
        info.append(", Description='").append(mDescription).append('\'');
        // mType prints through MediaType.toString in lower case, or as null when the type was not
        // recognised.
        info.append(", Type=").append(mType);
        info.append(", ImageUri='").append(mImageUri).append('\'');
        info.append(", AppResourceUri='").append(mAppResourceUri).append('\'');
        info.append(", Duration=").append(mDuration);
        info.append(", TimeWatched=").append(mTimeWatched);
        info.append('}');
        return info.toString();
    }
}
