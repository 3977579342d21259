package com.calvezo.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.calvezo.app.R;

/**
 * A seek bar whose progress runs from the bottom to the top.
 */
public class AbsVerticalSeekBar extends VerticalProgressBar {

    private Drawable mThumb;
    private int mKeyProgressIncrement = 1;

    private static final int NO_ALPHA = 0xFF;
    private float mDisabledAlpha;

    float mTouchProgressOffset;

    boolean mIsUserSeekable;

    private int mThumbOffset;

    public AbsVerticalSeekBar(Context context) {
        super(context);
        mIsUserSeekable = true;
    }

    public AbsVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsUserSeekable = true;
    }

    public AbsVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsUserSeekable = true;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBar, defStyle, 0);

        Drawable thumb = a.getDrawable(0);
        setThumb(thumb);

        int thumbOffset = a.getDimensionPixelOffset(1, getThumbOffset());
        setThumbOffset(thumbOffset);

        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.Theme, 0, 0);
        mDisabledAlpha = 0.5f;
        a.recycle();
    }

    /**
     * Sets the thumb that will be drawn at the end of the progress meter within the SeekBar.
     *
     * @param thumb Drawable representing the thumb
     */
    public void setThumb(Drawable thumb) {
        if (thumb != null) {
            thumb.setCallback(this);
            // Assuming the thumb drawable is symmetric, set the thumb offset
            // such that the thumb will hang halfway off either edge of the
            // progress bar.
            mThumbOffset = thumb.getIntrinsicHeight() / 2;
        }
        mThumb = thumb;
        invalidate();

    }

    /**
     * @see #setThumbOffset(int)
     */
    public int getThumbOffset() {
        return mThumbOffset;
    }

    /**
     * <p>
     * Sets the thumb offset that allows the thumb to extend out of the range of
     * the track.
     * </p>
     *
     * @param thumbOffset The offset amount in pixels.
     */
    public void setThumbOffset(int thumbOffset) {
        mThumbOffset = thumbOffset;
        invalidate();
    }

    /**
     * <p>
     * Sets the amount of progress changed via the arrow keys.
     * </p>
     *
     * @param increment The amount to increment or decrement when the user
     *            presses the arrow keys.
     */
    public void setKeyProgressIncrement(int increment) {
        mKeyProgressIncrement = increment < 0 ? -increment : increment;
    }

    /**
     * <p>
     * Returns the amount of progress changed via the arrow keys.
     * </p>
     *
     * @return The amount to increment or decrement when the user presses the
     *         arrow keys. This will be positive.
     */
    public int getKeyProgressIncrement() {
        return mKeyProgressIncrement;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);

        // Keeps key stepping to about 20 presses across the range; a max of 1000 gives an
        // increment of 50.
        if (mKeyProgressIncrement == 0 || getMax() / mKeyProgressIncrement > 20) {
            // It will take the user too long to change this via
            // keys, change it to something more reasonable
            setKeyProgressIncrement(Math.max(1, Math.round((float) getMax() / 20)));
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mThumb || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            progressDrawable.setAlpha(isEnabled() ? NO_ALPHA : (int) (NO_ALPHA * mDisabledAlpha));
        }

        // Only stateful thumbs get the view's drawable state, so pressed or focused looks follow
        // the view.
        if (mThumb != null && mThumb.isStateful()) {
            int[] state = getDrawableState();
            mThumb.setState(state);
        }
    }

    @Override
    void onProgressRefresh(float scale, boolean fromUser) {
        Drawable thumb = mThumb;
        if (thumb != null) {
            // Integer.MIN_VALUE tells setThumbPos to keep the thumb's current horizontal bounds.
            setThumbPos(getHeight(), thumb, scale, Integer.MIN_VALUE);
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Drawable d = getCurrentDrawable();

        Drawable thumb = mThumb;
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        int dw = Math.min(mMaxWidth, w - mPaddingRight - mPaddingLeft);
        int thumbH = h;

        int max = getMax();
        // A zero or negative max yields scale 0 and so avoids a division by zero.
        float scale = max > 0 ? (float) getProgress() / max : 0;

        // A thumb wider than the track keeps the thumb at the left and insets the track by half
        // the difference; otherwise the thumb is centred inside the track.
        if (thumbWidth > dw) {
            int thumbPos = (thumbWidth - dw) / 2;
            if (thumb != null) {
                setThumbPos(thumbH, thumb, scale, -1 * thumbPos);
            }
            if (d != null) {
                d.setBounds(thumbPos, 0, w - mPaddingRight - mPaddingLeft - thumbPos,
                        h - mPaddingBottom - mPaddingTop);
            }
        } else {
            if (d != null) {
                d.setBounds(0, 0, w - mPaddingRight - mPaddingLeft, h - mPaddingBottom - mPaddingTop);
            }
            int thumbPos = (dw - thumbWidth) / 2;
            if (thumb != null) {
                setThumbPos(thumbH, thumb, scale, thumbPos);
            }
        }

    }

    private void setThumbPos(int height, Drawable thumb, float scale, int left) {
        int available = height - mPaddingTop - mPaddingBottom;
        int thumbWidth = thumb.getIntrinsicWidth();
        int thumbHeight = thumb.getIntrinsicHeight();
        available -= thumbHeight;

        // The extra space for the thumb to move on the track
        available += mThumbOffset * 2;

        // Progress grows upwards, so full progress puts the thumb at the top
        int topBound = (int) (available * (1 - scale));
        int bottomBound = topBound + thumbHeight;

        int rightBound;
        if (left == Integer.MIN_VALUE) {
            // Keep the current horizontal position
            Rect oldBounds = thumb.getBounds();
            left = oldBounds.left;
            rightBound = oldBounds.right;
        } else {
            rightBound = left + thumbWidth;
        }

        thumb.setBounds(left, topBound, rightBound, bottomBound);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mThumb != null) {
            canvas.save();
            // Translate the padding. For the y, we need to allow the thumb to
            // draw in its extra space
            canvas.translate(mPaddingLeft, mPaddingTop - mThumbOffset);
            mThumb.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getCurrentDrawable();

        Drawable thumb = mThumb;
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();

        int dw = 0;
        int dh = 0;

        if (d != null) {
            // The desired width
            dw = Math.max(mMinWidth, Math.min(mMaxWidth, d.getIntrinsicWidth()));

            // The wider of the track and the thumb is taken into account
            dw = Math.max(thumbWidth, dw);

            // At least min height
            dh = Math.max(mMinHeight, Math.min(mMaxHeight, d.getIntrinsicHeight()));
        }

        dw += mPaddingLeft + mPaddingRight;
        dh += mPaddingTop + mPaddingBottom;

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh,
                heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsUserSeekable || !isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);

                onStartTrackingTouch();
                trackTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                // Stops parents such as scroll views from intercepting the rest of this drag.
                attemptClaimDrag();
                break;

            case MotionEvent.ACTION_UP:
                trackTouchEvent(event);
                onStopTrackingTouch();
                setPressed(false);
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                onStopTrackingTouch();
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        final int height = getHeight();
        final int available = height - mPaddingTop - mPaddingBottom;
        // Distance of the touch from the bottom edge
        final int y = height - (int) event.getY();

        float scale;
        float progress = 0;
        if (y < mPaddingBottom) {
            scale = 0.0f;
        } else if (y > height - mPaddingTop) {
            scale = 1.0f;
        } else {
            scale = (float) (y - mPaddingBottom) / available;
            // The touch offset is only added inside the track; touches in the padding snap to
            // exactly 0 or max.
            progress = mTouchProgressOffset;
        }

        final int max = getMax();
        progress += scale * max;

        setProgress((int) progress, true);
    }

    private void attemptClaimDrag() {
        if (mParent != null) {
            mParent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * This is called when the user has started touching this widget.
     */
    void onStartTrackingTouch() {
    }

    /**
     * This is called when the user either releases his touch or the touch is
     * canceled.
     */
    void onStopTrackingTouch() {
    }

    /**
     * This is called when the seek bar's progress has been changed via the
     * arrow keys.
     */
    void onKeyChange() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int progress = getProgress();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (progress < getMax()) {
                    // The new value may overshoot max or go below 0; it is passed to setProgress
                    // as is.
                    setProgress(progress + mKeyProgressIncrement, true);
                    onKeyChange();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (progress > 0) {
                    setProgress(progress - mKeyProgressIncrement, true);
                    onKeyChange();
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
