/*
 * All four fields are final and set only by the constructor, with getters and no setters, so a
 * Banner never changes once built.
 */
package com.calvezo.app.api.model;

/**
 * One ad banner slot: ad unit id, size and place on the screen.
 */
public class Banner {

    public enum BannerType {
        HEADER, FOOTER, CHANNELS_TOP
    }

    /**
     * BannersConfig keys its map by this id, so adding a second banner with the same id replaces
     * the first.
     */
    private final String mId;
    private final int mWidth;
    private final int mHeight;
    private final BannerType mType;

    public Banner(String id, int width, int height, BannerType type) {
        mId = id;
        mWidth = width;
        mHeight = height;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public BannerType getType() {
        return mType;
    }
}
