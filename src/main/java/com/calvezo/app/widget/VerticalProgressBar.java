/*
 * Draws progress as a bar that fills from the bottom. The constructor reads size bounds, the
 * drawable, max and progress from XML attributes. Every change of max, progress or drawable goes
 * through refreshProgress, which maps progress/max onto the drawable's 0 to 10000 level, calls
 * onProgressRefresh for subclasses and then invalidates. onMeasure sizes the view from the
 * drawable's intrinsic size clamped to the min/max bounds, onSizeChanged fits the drawable inside
 * the padding, and onDraw paints it offset by that padding.
 */
package com.calvezo.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.calvezo.app.R;

/**
 * A progress bar that fills from the bottom up: holds max and progress, draws its progress
 * drawable at the matching level and tells subclasses of each change.
 */
public class VerticalProgressBar extends View {

    /**
     * The top of a Drawable's level range, so a full bar sets this level; progress 25 of max 100
     * sets level 2500.
     */
    private static final int MAX_LEVEL = 10000;

    /**
     * Pixel bounds, 24 to 48 by default, that clamp the drawable's intrinsic size in onMeasure;
     * package-private, so classes in this package can read them.
     */
    int mMinWidth;
    int mMaxWidth;
    int mMinHeight;
    int mMaxHeight;

    private int mMax;
    private int mProgress;
    private Drawable mProgressDrawable;

    public VerticalProgressBar(Context context) {
        this(context, null);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalProgressBar, defStyle, 0);
        mMinWidth = a.getDimensionPixelSize(R.styleable.VerticalProgressBar_android_minWidth, 24);
        mMaxWidth = a.getDimensionPixelSize(R.styleable.VerticalProgressBar_android_maxWidth, 48);
        mMinHeight = a.getDimensionPixelSize(R.styleable.VerticalProgressBar_android_minHeight, 24);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.VerticalProgressBar_android_maxHeight, 48);
        Drawable drawable = a.getDrawable(R.styleable.VerticalProgressBar_android_progressDrawable);
        if (drawable != null) {
            setProgressDrawable(drawable);
        }
        // mMax must be set before setProgress, because setProgress clamps to mMax, which is still
        // 0 here; in the other order any XML progress would clamp to 0.
        mMax = a.getInt(R.styleable.VerticalProgressBar_android_max, 100);
        // setProgress refreshes only when the value differs from mProgress, so an XML progress of
        // 0 keeps the level that setProgressDrawable already applied.
        setProgress(a.getInt(R.styleable.VerticalProgressBar_android_progress, 0));
        a.recycle();
    }

    public Drawable getProgressDrawable() {
        return mProgressDrawable;
    }

    public Drawable getCurrentDrawable() {
        return mProgressDrawable;
    }

    /** Sets the drawable; a plain drawable is clipped from the bottom to show the level. */
    public void setProgressDrawable(Drawable drawable) {
        // LayerDrawable and ClipDrawable already react to levels; any other drawable is wrapped so
        // that its level clips it from the bottom and the fill grows upward.
        if (drawable != null && !(drawable instanceof LayerDrawable) && !(drawable instanceof ClipDrawable)) {
            drawable = new ClipDrawable(drawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        }
        // The old drawable drops its callback so it can no longer invalidate this view; the new
        // one gets this view as callback, which verifyDrawable accepts.
        if (mProgressDrawable != null) {
            mProgressDrawable.setCallback(null);
        }
        mProgressDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        // The new drawable takes the current level at once, and requestLayout lets onMeasure use
        // its intrinsic size.
        refreshProgress(false);
        requestLayout();
    }

    public synchronized void setMax(int max) {
        // A negative max becomes 0, and progress above the new max is cut to it; max 50 with
        // progress 80 leaves progress at 50.
        mMax = Math.max(0, max);
        if (mProgress > mMax) {
            mProgress = mMax;
        }
        refreshProgress(false);
    }

    public synchronized int getMax() {
        return mMax;
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    public synchronized void setProgress(int progress) {
        setProgress(progress, false);
    }

    synchronized void setProgress(int progress, boolean fromUser) {
        // Clamps into 0..max, so with max 100 a value of 150 becomes 100 and -5 becomes 0; an
        // unchanged value triggers no refresh.
        progress = Math.max(0, Math.min(mMax, progress));
        if (progress != mProgress) {
            mProgress = progress;
            refreshProgress(fromUser);
        }
    }

    private void refreshProgress(boolean fromUser) {
        // A max of 0 gives scale 0 instead of a division by zero.
        float scale = mMax > 0 ? (float) mProgress / mMax : 0;
        if (mProgressDrawable != null) {
            Drawable level = mProgressDrawable;
            // In a layer list only the layer with id android.R.id.progress gets the level, so
            // background layers stay whole; without such a layer the whole list gets it.
            if (level instanceof LayerDrawable) {
                Drawable progress = ((LayerDrawable) level).findDrawableByLayerId(android.R.id.progress);
                level = progress != null ? progress : level;
            }
            // Progress 30 of max 120 gives scale 0.25 and level 2500.
            level.setLevel((int) (scale * MAX_LEVEL));
        }
        onProgressRefresh(scale, fromUser);
        invalidate();
    }

    /** Called after every change of the progress; scale runs from 0 to 1. */
    void onProgressRefresh(float scale, boolean fromUser) {
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the progress drawable schedule and invalidate through this view.
        return who == mProgressDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Passes the view's drawable state, such as pressed or focused, to a stateful drawable.
        if (mProgressDrawable != null && mProgressDrawable.isStateful()) {
            mProgressDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mProgressDrawable != null) {
            // The drawable's bounds start at the origin with the padded size; onDraw translates by
            // the left and top padding to put it in place.
            mProgressDrawable.setBounds(0, 0, w - getPaddingLeft() - getPaddingRight(),
                    h - getPaddingTop() - getPaddingBottom());
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (mProgressDrawable != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            mProgressDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no drawable, the view measures as its padding alone.
        int dw = 0;
        int dh = 0;
        if (mProgressDrawable != null) {
            // A drawable with no intrinsic width reports -1, which the clamp turns into mMinWidth.
            dw = Math.max(mMinWidth, Math.min(mMaxWidth, mProgressDrawable.getIntrinsicWidth()));
            dh = Math.max(mMinHeight, Math.min(mMaxHeight, mProgressDrawable.getIntrinsicHeight()));
        }
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size within the parent's measure spec.
        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }
}
