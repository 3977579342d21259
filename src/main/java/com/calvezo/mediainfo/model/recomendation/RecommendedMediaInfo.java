/*
 * Holds one recommended media item as Jackson deserializes it from JSON. The @JsonCreator
 * constructor maps the keys id, title, description, images, type, web_url and app_url onto fields,
 * and converts the type string to a MediaType on the way in. The getters only read those fields,
 * and toString renders them for logging.
 */
package com.calvezo.mediainfo.model.recomendation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvezo.mediainfo.model.media.MediaType;

import java.util.List;

public final class RecommendedMediaInfo {

    private String mId;
    private String mTitle;
    private String mDescription;
    private List<Image> mImages;
    private MediaType mType;
    private String mWebResourceUri;
    private String mAppResourceUri;

    @JsonCreator
    public RecommendedMediaInfo(@JsonProperty("id") String id,
                                        @JsonProperty("title") String title,
                                        @JsonProperty("description") String description,
                                        @JsonProperty("images") List<Image> images,
                                        @JsonProperty("type") String type,
                                        @JsonProperty("web_url") String webResourceUri,
                                        @JsonProperty("app_url") String appResourceUri) {
        mId = id;
        mTitle = title;
        mDescription = description;
        // The list passed in is stored as the same reference and getImages returns it, so changes
        // made through either show in this object.
        mImages = images;
        // The raw type string is not kept; only what MediaType.determineResourceType returns for
        // it is stored, so getType reflects that conversion.
        mType = MediaType.determineResourceType(type);
        mWebResourceUri = webResourceUri;
        mAppResourceUri = appResourceUri;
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

    public List<Image> getImages() {
        return mImages;
    }

    public MediaType getType() {
        return mType;
    }

    public String getWebResourceUri() {
        return mWebResourceUri;
    }

    public String getAppResourceUri() {
        return mAppResourceUri;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, while Id, Images and Type are appended bare;
        // a null field prints as null.
        final StringBuilder recommendation = new StringBuilder("RecommendedMediaInfo{");
        recommendation.append("Id=").append(mId);
        recommendation.append(", Title='").append(mTitle).append('\'');
        recommendation.append(", Description='").append(mDescription).append('\'');
        recommendation.append(", Images=").append(mImages);
        recommendation.append(", Type=").append(mType);
        recommendation.append(", WebResourceUri='").append(mWebResourceUri).append('\'');
        recommendation.append(", AppResourceUri='").append(mAppResourceUri).append('\'');
        recommendation.append('}');
        return recommendation.toString();
    }

}
