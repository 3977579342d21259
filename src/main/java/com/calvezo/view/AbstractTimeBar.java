/*
 * The track rectangle mProgressBar is laid out in onLayout between two time labels. setTime stores
 * the times and, unless the user is dragging, places the thumb at the position of the current
 * time. A drag runs from onActionDown, which takes the thumb when the touch is near its centre,
 * through moves clamped to the track, to onActionUp, which drops the thumb and tells the listener.
 * Subclasses read the time that was picked with getThumbTime. Drawing uses mThumbLeft throughout:
 * the played part ends at the thumb centre, and the left label shows the thumb time while
 * dragging.
 */
package com.calvezo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Base of the time bars: a horizontal track with a buffered part, a played part and a thumb that
 * the user may drag; the thumb position maps to a time between the current and the total time.
 */
public abstract class AbstractTimeBar extends View {

    /** Told when the user takes and drops the thumb. */
    public interface AbsThumbListener {
        void onThumbStart();
        void onThumbEnd();
    }

    /**
     * Added on each side of the thumb's half width to make the grab area; it is converted to
     * pixels in the constructor.
     */
    private static final int TOUCH_SLOP_DP = 16;

    /**
     * Pixel bounds of the track, set in onLayout. It is empty before the first layout, so
     * positions and times fall back to its left edge or to 0 until then.
     */
    protected final Rect mProgressBar = new Rect();
    protected long mTotalTime;
    protected long mCurrentTime;
    /**
     * Left edge of the thumb drawable. Its centre, mThumbLeft plus half the thumb width, is the
     * point on the track that stands for a time.
     */
    protected int mThumbLeft;
    /**
     * True from a down that takes the thumb until the up or cancel. While true, setTime and
     * onLayout leave the thumb where the finger put it.
     */
    protected boolean mThumbMoving;

    /**
     * Taken as a percentage of the track width when drawn.
     */
    private int mBufferedPercent;
    private boolean mThumbMovable = true;
    private boolean mShowBuffered = true;
    private boolean mShowPlayed = true;
    private AbsThumbListener mThumbListener;

    private final Paint mProgressPaint = new Paint();
    private final Paint mBufferedPaint = new Paint();
    private final Paint mPlayedPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mPaintRect = new Rect();
    private final Drawable mThumb;
    private final int mThumbSize;
    private final int mBarHeight;
    private final int mTouchSlop;

    public AbstractTimeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstractTimeBar, defStyle, 0);
        mProgressPaint.setColor(a.getColor(R.styleable.AbstractTimeBar_progressColor, Color.DKGRAY));
        mBufferedPaint.setColor(a.getColor(R.styleable.AbstractTimeBar_bufferedColor, Color.GRAY));
        mPlayedPaint.setColor(a.getColor(R.styleable.AbstractTimeBar_playedColor, Color.rgb(0x33, 0xb5, 0xe5)));
        mTextPaint.setColor(a.getColor(R.styleable.AbstractTimeBar_timeTextColor, Color.WHITE));
        mTextPaint.setTextSize(a.getDimension(R.styleable.AbstractTimeBar_timeTextSize, 12 * density));
        mBarHeight = a.getDimensionPixelSize(R.styleable.AbstractTimeBar_barHeight, Math.round(4 * density));
        mThumb = a.getDrawable(R.styleable.AbstractTimeBar_thumb);
        a.recycle();
        // The thumb is drawn square, so this size serves as both width and height. Without a
        // drawable, or with no intrinsic width, it is 16 dp.
        mThumbSize = mThumb != null && mThumb.getIntrinsicWidth() > 0
                ? mThumb.getIntrinsicWidth() : Math.round(16 * density);
        mTouchSlop = Math.round(TOUCH_SLOP_DP * density);
    }

    /**
     * Returns the listener it was given, so a caller can assign and keep it in one step.
     */
    protected AbsThumbListener setThumbListener(AbsThumbListener listener) {
        mThumbListener = listener;
        return listener;
    }

    protected void setThumbMovable(boolean movable) {
        mThumbMovable = movable;
    }

    protected void setTime(long currentTime, long totalTime, int bufferedPercent) {
        mCurrentTime = currentTime;
        mTotalTime = totalTime;
        mBufferedPercent = bufferedPercent;
        if (!mThumbMoving) {
            // Example: track left 100, width 400, total 60000 ms, current 15000 ms gives position
            // 100 + 400 × 15000 / 60000 = 200. With a 32 px thumb, its left edge is 184.
            mThumbLeft = positionForTime(currentTime) - getThumbWidth() / 2;
        }
        update();
    }

    protected void resetTime() {
        // A total of 0 makes positionForTime return the track's left edge, so the thumb goes to
        // the start.
        setTime(0, 0, 0);
    }

    protected void setBufferedPercent(int bufferedPercent) {
        mBufferedPercent = bufferedPercent;
        update();
    }

    protected void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    protected void setBufferedColor(int color) {
        mBufferedPaint.setColor(color);
        invalidate();
    }

    protected void setPlayedColor(int color) {
        mPlayedPaint.setColor(color);
        invalidate();
    }

    /**
     * Neither flag forces a redraw; each takes effect on the next draw.
     */
    protected void setShowBuffered(boolean show) {
        mShowBuffered = show;
    }

    protected void setShowPlayed(boolean show) {
        mShowPlayed = show;
    }

    protected int getThumbWidth() {
        return mThumbSize;
    }

    /** The time under the thumb's centre. */
    protected long getThumbTime() {
        // The track has no width before layout, and this guard avoids dividing by zero.
        if (mProgressBar.width() <= 0) {
            return 0;
        }
        long centre = mThumbLeft + getThumbWidth() / 2 - mProgressBar.left;
        // The multiplication comes before the division, in long arithmetic. Example: thumb left
        // 184 and thumb 32 give centre 200, which is 100 past the track's left edge of 100. That
        // gives 100 × 60000 / 400 = 15000 ms.
        return centre * mTotalTime / mProgressBar.width();
    }

    protected void update() {
        // The base only redraws. Subclasses may override this to do more on each time change.
        invalidate();
    }

    /** Formats a time in ms as [h:]mm:ss. */
    protected String stringForTime(long time) {
        // Example: 3725000 ms is 3725 s, which is h 1, m 2, s 5, so "1:02:05". 65000 ms gives
        // "01:05". Locale.US keeps the digits ASCII.
        long seconds = time / 1000;
        long h = seconds / 3600;
        long m = (seconds / 60) % 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    private int positionForTime(long time) {
        // With no known duration, every time maps to the track's start.
        if (mTotalTime <= 0) {
            return mProgressBar.left;
        }
        // The time is capped at the total, so the thumb never goes past the right end of the
        // track.
        return mProgressBar.left + (int) (mProgressBar.width() * Math.min(time, mTotalTime) / mTotalTime);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Room is reserved on each side for the widest label plus half a thumb, so a thumb at
        // either end does not cover the text.
        int textWidth = (int) mTextPaint.measureText("00:00:00") + getThumbWidth() / 2;
        int width = right - left;
        int barLeft = getPaddingLeft() + textWidth;
        int barRight = width - getPaddingRight() - textWidth;
        // When the view is too narrow for the labels, only half a thumb of margin is kept on each
        // side.
        if (barRight <= barLeft) {
            barLeft = getPaddingLeft() + getThumbWidth() / 2;
            barRight = width - getPaddingRight() - getThumbWidth() / 2;
        }
        int centre = (bottom - top) / 2;
        mProgressBar.set(barLeft, centre - mBarHeight / 2, barRight, centre + mBarHeight / 2);
        // The thumb is placed again after the track moves, unless a drag is in progress.
        if (!mThumbMoving) {
            mThumbLeft = positionForTime(mCurrentTime) - getThumbWidth() / 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the thumb or the text, whichever is larger, plus padding. The width is
        // whatever the parent offers.
        int height = Math.max(getThumbWidth(), (int) mTextPaint.getTextSize()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mProgressBar, mProgressPaint);
        if (mShowBuffered) {
            mPaintRect.set(mProgressBar);
            // Example: 50 % of a track 400 wide starting at 100 ends the buffered part at x = 300.
            mPaintRect.right = mProgressBar.left + mProgressBar.width() * mBufferedPercent / 100;
            canvas.drawRect(mPaintRect, mBufferedPaint);
        }
        int thumbCentre = mThumbLeft + getThumbWidth() / 2;
        if (mShowPlayed) {
            mPaintRect.set(mProgressBar);
            // The played part ends at the thumb centre, so during a drag it follows the finger
            // rather than playback.
            mPaintRect.right = thumbCentre;
            canvas.drawRect(mPaintRect, mPlayedPaint);
        }
        int top = mProgressBar.centerY() - getThumbWidth() / 2;
        if (mThumb != null) {
            mThumb.setBounds(mThumbLeft, top, mThumbLeft + getThumbWidth(), top + getThumbWidth());
            mThumb.draw(canvas);
        } else {
            // Without a drawable, the thumb is a circle in the played colour.
            canvas.drawCircle(thumbCentre, mProgressBar.centerY(), getThumbWidth() / 2f, mPlayedPaint);
        }
        // A third of the text size below the track's centre line puts the digits roughly level
        // with the track.
        float baseline = mProgressBar.centerY() + mTextPaint.getTextSize() / 3;
        // While dragging, the left label previews the time under the thumb.
        long leftTime = mThumbMoving ? getThumbTime() : mCurrentTime;
        canvas.drawText(stringForTime(leftTime), getPaddingLeft(), baseline, mTextPaint);
        String total = stringForTime(mTotalTime);
        canvas.drawText(total, getWidth() - getPaddingRight() - mTextPaint.measureText(total), baseline, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return onActionDown(x, y);
            // Moves are consumed only while the thumb is held; otherwise they fall through to
            // return false.
            case MotionEvent.ACTION_MOVE:
                if (mThumbMoving) {
                    moveThumbTo(x);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onActionUp(x, y);
        }
        return false;
    }

    /** Takes the thumb when the touch is near it and the thumb may move. */
    protected boolean onActionDown(int x, int y) {
        int thumbCentre = mThumbLeft + getThumbWidth() / 2;
        // Only the horizontal distance is tested. Example: a 32 px thumb with 16 dp slop at
        // density 2 can be grabbed within 16 + 32 = 48 px of its centre.
        if (!mThumbMovable || !isEnabled() || Math.abs(x - thumbCentre) > getThumbWidth() / 2 + mTouchSlop) {
            return false;
        }
        mThumbMoving = true;
        if (getParent() != null) {
            // Keeps parents such as scrolling containers from taking the gesture over mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The thumb jumps to the finger at once instead of waiting for the first move.
        moveThumbTo(x);
        if (mThumbListener != null) {
            mThumbListener.onThumbStart();
        }
        return true;
    }

    /** Drops the thumb where the touch ends. */
    protected boolean onActionUp(int x, int y) {
        if (!mThumbMoving) {
            return false;
        }
        // The final position is set before the listener runs, so getThumbTime inside onThumbEnd
        // returns the time where the thumb was dropped.
        moveThumbTo(x);
        // Cleared before onThumbEnd, so a setTime called from the listener moves the thumb again.
        mThumbMoving = false;
        if (mThumbListener != null) {
            mThumbListener.onThumbEnd();
        }
        // Redraws so the left label goes back to the current time.
        update();
        return true;
    }

    private void moveThumbTo(int x) {
        // Example: with the track from 100 to 500, a touch at x = 20 puts the centre at 100, and
        // one at x = 620 puts it at 500.
        int centre = Math.max(mProgressBar.left, Math.min(mProgressBar.right, x));
        mThumbLeft = centre - getThumbWidth() / 2;
        invalidate();
    }
}
