/*
 * Holds a section heading's title and whether a "more" button shows for it; the one-argument
 * constructor leaves that button off.
 */
package com.calvezo.app.api.model.vod;

public class Header {

    private final CharSequence mTitle;

    private final boolean mMoreButtonEnabled;

    public Header(CharSequence title) {
        this(title, false);
    }

    public Header(CharSequence title, boolean enableMoreButton) {
        mTitle = title;
        mMoreButtonEnabled = enableMoreButton;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public boolean isMoreButtonEnabled() {
        return mMoreButtonEnabled;
    }
}
