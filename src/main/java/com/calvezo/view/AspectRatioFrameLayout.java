package com.calvezo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that takes its height from its width at a fixed ratio (16:9 unless the
 * {@code aspectRatio} attribute says otherwise), or fills its parent in fullscreen.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    private final float mAspectRatio;
    private boolean mFullscreen;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout);
        // The ratio is width over height. Without the attribute it is 16/9.
        mAspectRatio = a.getFloat(R.styleable.AspectRatioFrameLayout_aspectRatio, 16f / 9f);
        a.recycle();
    }

    public void setFullscreen(boolean fullscreen) {
        // Only a real change requests a new layout.
        if (mFullscreen != fullscreen) {
            mFullscreen = fullscreen;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mFullscreen) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height follows from the width: a width of 1280 at the default 16:9 gives a
            // height of 720. Fullscreen passes the parent's height spec through unchanged.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width / mAspectRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
