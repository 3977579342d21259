/*
 * A GridView that reports a chosen shadow colour as its solid colour, which Android uses when
 * drawing fading edges; with no colour set it keeps GridView's own value.
 */
package com.calvezo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.GridView;

public class ShadowColoredGridView extends GridView implements ShadowColoredGrid {
    private int mShadowColor = Color.TRANSPARENT;

    public ShadowColoredGridView(Context context) {
        this(context, null);
    }

    public ShadowColoredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowColoredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getSolidColor() {
        final int color;
        // Color.TRANSPARENT is 0, so setting it restores the default rather than making the edges
        // clear.
        if (mShadowColor != Color.TRANSPARENT) {
            color = mShadowColor;
        } else {
            color = super.getSolidColor();
        }
        return color;
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
    }

    public int getShadowColor() {
        return mShadowColor;
    }
}
