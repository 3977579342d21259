/*
 * Value holder for one row of the widget's recommendations list: a title, a description, a URI
 * string that a row click opens, and an already loaded bitmap. Values are fixed at construction,
 * since the class has no setters.
 */
package com.calvezo.widget;

import android.graphics.Bitmap;

public class WidgetListItem {

    private String mTitle;
    private String mDescription;
    private String mAppMediaResourceUri;
    private Bitmap mImage;

    public WidgetListItem(String title, String description, String appMediaResourceUri, Bitmap image) {
        super();
        mTitle = title;
        mDescription = description;
        mAppMediaResourceUri = appMediaResourceUri;
        mImage = image;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAppMediaResourceUri() {
        return mAppMediaResourceUri;
    }

    public Bitmap getImage() {
        return mImage;
    }

    @Override
    public String toString() {
        // The bitmap is printed through its own toString, not its pixel data.
        return "WidgetListItem{" +
                "mTitle='" + mTitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mAppMediaResourceUri='" + mAppMediaResourceUri + '\'' +
                ", mImage=" + mImage +
                '}';
    }

}
