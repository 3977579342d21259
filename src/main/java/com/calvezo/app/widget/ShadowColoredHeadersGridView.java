/*
 * A StickyGridHeadersGridView with sticky headers turned off, whose fading-edge color can be set
 * and read through the ShadowColoredGrid interface.
 */
package com.calvezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.calvezo.view.ShadowColoredGrid;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class ShadowColoredHeadersGridView extends StickyGridHeadersGridView implements ShadowColoredGrid {

    private int mFadeColor = 0;

    public ShadowColoredHeadersGridView(Context context) {
        this(context, null);
    }

    public ShadowColoredHeadersGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowColoredHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setConfiguration();
    }

    private void setConfiguration() {
        setAreHeadersSticky(false);
    }

    @Override
    public int getSolidColor() {
        // A stored 0 means unset, so super's color is used instead; as a result, fully transparent
        // black cannot be chosen as the fade color.
        return mFadeColor != 0 ? mFadeColor : super.getSolidColor();
    }

    @Override
    public void setShadowColor(int color) {
        // The color is only stored here; it takes effect the next time the view calls
        // getSolidColor while drawing its fading edges.
        mFadeColor = color;
    }

    @Override
    public int getShadowColor() {
        return mFadeColor;
    }
}
