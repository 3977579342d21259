/*
 * Immutable image entry of a recommendation. Jackson builds it from the url, width and height
 * properties of a JSON object through the annotated constructor, and the getters only read those
 * values back.
 */
package com.calvezo.mediainfo.model.recomendation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An image of a recommendation, as read from the "images" array of the recommendations JSON.
 */
public final class Image {

    private String mUrl;
    private int mWidth;
    private int mHeight;

    /**
     * Jackson passes each named JSON property to the matching parameter; with Jackson's default
     * settings, a missing width or height arrives as 0 because they are primitive ints.
     */
    @JsonCreator
    public Image(@JsonProperty("url") String url,
                 @JsonProperty("width") int width,
                 @JsonProperty("height") int height) {
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return "Image{Url='" + mUrl + "', Width=" + mWidth + ", Height=" + mHeight + '}';
    }
}
