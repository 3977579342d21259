package com.calvezo.app.api.model;

/**
 * A picture of a TV guide programme at one width.
 */
public class TVGuideImage {
    private final String mUrl;
    private final int mWidth;

    public TVGuideImage(String url, int width) {
        mUrl = url;
        mWidth = width;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public String toString() {
        // Prints as the width, a colon, then the url, e.g. a 320 wide picture starts "320:".
        return mWidth + ":" + mUrl;
    }
}
