/*
 * Sizes are checked as in Google Mobile Ads, but toString prints FULL_WIDTH and AUTO_HEIGHT as -1
 * and -2 where the library writes FULL and AUTO.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' {@code AdSize} (play-services-ads is not served): a banner size
 * in dp.
 */
public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        if (width < 0 && width != FULL_WIDTH) {
            throw new IllegalArgumentException("Invalid width for AdSize: " + width);
        }
        if (height < 0 && height != AUTO_HEIGHT) {
            throw new IllegalArgumentException("Invalid height for AdSize: " + height);
        }
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight + "_as";
    }
}
