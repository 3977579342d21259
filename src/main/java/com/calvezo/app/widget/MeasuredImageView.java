/*
 * An ImageView that reports its content size to a listener once, as soon as its measured width and
 * height are both positive. This happens whether that size arrives in a later measure pass or
 * already exists when the listener is set.
 */
package com.calvezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MeasuredImageView extends ImageView {

    public interface OnSizeMeasuredListener {
        void onSizeMeasured(ImageView view, int width, int height);
    }

    private OnSizeMeasuredListener mOnSizeMeasuredListener;

    public MeasuredImageView(Context context) {
        super(context);
    }

    public MeasuredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        checkSize();
    }

    public void setOnSizeMeasuredListener(OnSizeMeasuredListener listener) {
        this.mOnSizeMeasuredListener = listener;

        checkSize();
    }

    /**
     * Both onMeasure and the setter route here. A zero width or height leaves the listener in
     * place for the next measure.
     */
    private void checkSize() {
        if (mOnSizeMeasuredListener != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (width > 0 && height > 0) {
                // The listener is notified only once.
                OnSizeMeasuredListener listener = mOnSizeMeasuredListener;
                mOnSizeMeasuredListener = null;

                // Cap the width at the measured size.
                setMaxWidth(width);

                // Padding is taken off the reported size; e.g. width 200 with 10 px on each side
                // reports 180.
                int contentWidth = width - (getPaddingLeft() + getPaddingRight());
                int contentHeight = height - (getPaddingTop() + getPaddingBottom());
                listener.onSizeMeasured(this, contentWidth, contentHeight);
            }
        }
    }

}
