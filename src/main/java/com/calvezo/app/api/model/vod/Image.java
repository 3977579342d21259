/*
 * Models an image from JSON with its size, URL and type, plus an optional map of smaller versions
 * keyed by Image.Type. getThumb looks up one of those versions. Type.create turns the JSON type
 * text into an enum value and maps anything unrecognised to UNKNOWN, so parsing does not fail.
 */
package com.calvezo.app.api.model.vod;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;
import java.util.Map;

public class Image {

    private final int mId;

    private final int mWidth;

    private final int mHeight;

    private final String mUrl;

    private final Type mType;

    @JsonProperty("thumbs")
    private Map<Type, Image> mThumbs;

    @JsonCreator
    public Image(@JsonProperty("image_id") int id,
                 @JsonProperty("width") int width,
                 @JsonProperty("height") int height,
                 @JsonProperty("url") String url,
                 @JsonProperty("type") Type type) {
        mId = id;
        mWidth = width;
        mHeight = height;
        mUrl = url;
        mType = type;
    }

    public int getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getUrl() {
        return mUrl;
    }

    public Type getType() {
        return mType;
    }

    public Map<Type, Image> getThumbs() {
        return mThumbs;
    }

    public Image getThumb(Type type) {
        // Returns null when there is no map, when the map is empty, or when it has no entry for
        // the requested type.
        return (mThumbs != null && !mThumbs.isEmpty()) ? mThumbs.get(type) : null;
    }

    @Override
    public String toString() {
        return mUrl;
    }

    public enum Type {
        FRONT, THUMB_220P, THUMB_120P, UNKNOWN;

        @JsonCreator
        public static Type create(String type) {
            Type imageType;
            // For example, "thumb-220p" is upper-cased with Locale.US, so casing does not depend
            // on the device locale, and its hyphen becomes an underscore, giving THUMB_220P. Null,
            // empty or unmatched text gives UNKNOWN.
            if (!TextUtils.isEmpty(type)) {
                try {
                    imageType = valueOf(type.toUpperCase(Locale.US).replace("-", "_"));
                } catch (Exception e) {
                    imageType = UNKNOWN;
                }
            } else {
                imageType = UNKNOWN;
            }
            return imageType;
        }
    }
}
