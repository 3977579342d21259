/*
 * Models a genre logo from JSON with its size, URL and type. Logo.List lets callers pick one logo
 * by type, and Type.create maps the JSON type text to LOGO, LOGO_RETINA or UNKNOWN.
 */
package com.calvezo.app.api.model.vod;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Locale;

public class Logo {

    private final int mWidth;

    private final int mHeight;

    private final String mUrl;

    private final Type mType;

    @JsonCreator
    public Logo(@JsonProperty("width") int width,
                @JsonProperty("height") int height,
                @JsonProperty("url") String url,
                @JsonProperty("type") Type type) {
        mWidth = width;
        mHeight = height;
        mUrl = url;
        mType = type;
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

    @Override
    public String toString() {
        return mUrl;
    }

    public static class List extends ArrayList<Logo> {

        /**
         * Returns the first logo whose type matches, or null if none does; when two logos share a
         * type, only the earlier one is ever returned.
         */
        public Logo findByType(Type type) {
            for (Logo logo : this) {
                if (logo.getType() == type) {
                    return logo;
                }
            }
            return null;
        }
    }

    public enum Type {
        LOGO, LOGO_RETINA, UNKNOWN;

        @JsonCreator
        public static Type create(String type) {
            Type logoType;
            // Uses the same normalisation as Image.Type: "logo-retina" becomes LOGO_RETINA, while
            // null, empty or unmatched text yields UNKNOWN instead of throwing.
            if (!TextUtils.isEmpty(type)) {
                try {
                    logoType = valueOf(type.toUpperCase(Locale.US).replace("-", "_"));
                } catch (Exception e) {
                    logoType = UNKNOWN;
                }
            } else {
                logoType = UNKNOWN;
            }
            return logoType;
        }
    }
}
