package com.calvezo.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Scales a loaded image down, keeping its aspect ratio, so that it fits in the given maximum
 * width and height; smaller images are left as they are.
 */
public class ThumbnailBitmapProcessor implements BitmapProcessor {

    private final int mMaxWidth;
    private final int mMaxHeight;

    public ThumbnailBitmapProcessor(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller ratio makes both sides fit. For example, 1920x1080 into 320x240 gives
        // min(0.167, 0.222) = 0.167, which yields 320x180.
        float scale = Math.min((float) mMaxWidth / width, (float) mMaxHeight / height);
        // An empty bitmap is returned as it is, since its scale would be infinite or undefined.
        if (scale >= 1 || width == 0 || height == 0) {
            return bitmap;
        }
        // At least 1 px on each side, as createScaledBitmap rejects a size of 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        // createScaledBitmap may return its input. The original is recycled only when a new bitmap
        // was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
