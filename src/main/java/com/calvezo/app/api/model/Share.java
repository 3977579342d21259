/*
 * Holds the share menu's offer as given at construction: whether sharing is enabled, plus its
 * title, description and link. Every field is final and read only through its getter.
 */
package com.calvezo.app.api.model;

/**
 * What the share menu offers: title, text and link of the app.
 */
public class Share {
    private final boolean mEnabled;
    private final String mTitle;
    private final String mDescription;
    private final String mLink;

    public Share(boolean enabled, String title, String description, String link) {
        mEnabled = enabled;
        mTitle = title;
        mDescription = description;
        mLink = link;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLink() {
        return mLink;
    }
}
