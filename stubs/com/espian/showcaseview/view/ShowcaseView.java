/*
 * Dims the activity with a translucent overlay, paints a lighter disc over its target and places
 * the title and text below or above the target. The espian ShowcaseView instead clears the overlay
 * to a see-through circle around the target and by default is dismissed with its button. This view
 * has no button, and any click on the overlay hides it and removes it.
 */
package com.espian.showcaseview.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.espian.showcaseview.targetitem.ViewTarget;

/**
 * Stand-in for the {@code com.espian.showcaseview} fork's {@code ShowcaseView} (not served): a
 * plain overlay over the activity that rings its target and shows a title and a text next to it
 * (below the target in the upper half of the screen, above it otherwise). It is inserted hidden;
 * {@link #show()} shows it; a click anywhere hides it and removes it, and the listener hears
 * onShowcaseViewHide and onShowcaseViewDidHide. A showcase hidden before it was shown goes
 * without telling the listener. It is no longer actual once hidden, removed, its target detached
 * from the window or its activity finishing.
 */
public class ShowcaseView extends ViewGroup implements View.OnClickListener {
    private static final int COLOR_OVERLAY = Color.argb(0xB0, 0, 0, 0);
    private static final int COLOR_RING = Color.argb(0x60, 0xFF, 0xFF, 0xFF);
    private static final int RADIUS_DP = 94;

    private final Activity mActivity;
    private final View mTarget;
    private final ShowcaseOptions mOptions;
    private final LinearLayout mTextBlock;
    private final TextView mTitleView;
    private final TextView mTextView;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] mLocation = new int[2];
    private OnShowcaseEventListener mListener;
    private boolean mShown;
    private boolean mHidden;
    private boolean mTargetDetached;

    private ShowcaseView(Activity activity, View target, ShowcaseOptions options) {
        super(activity);
        mActivity = activity;
        mTarget = target;
        mOptions = options;
        setBackgroundColor(COLOR_OVERLAY);
        setWillNotDraw(false);
        setOnClickListener(this);
        mRingPaint.setColor(COLOR_RING);
        mTitleView = createTextView(activity, 20, Color.WHITE);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTextView = createTextView(activity, 16, Color.rgb(0xE0, 0xE0, 0xE0));
        mTextBlock = new LinearLayout(activity);
        mTextBlock.setOrientation(LinearLayout.VERTICAL);
        mTextBlock.addView(mTitleView);
        mTextBlock.addView(mTextView);
        addView(mTextBlock);
        mTarget.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                mTargetDetached = false;
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                mTargetDetached = true;
            }
        });
    }

    /**
     * Adds a hidden showcase of the target over the activity's window.
     */
    public static ShowcaseView insertShowcaseView(ViewTarget target, Activity activity, String title, String message, ShowcaseOptions options) {
        final ShowcaseView showcaseView = new ShowcaseView(activity, target.getView(),
                options == null ? new ShowcaseOptions() : options);
        showcaseView.mTitleView.setText(title);
        showcaseView.mTitleView.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
        showcaseView.mTextView.setText(message);
        showcaseView.setVisibility(GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return showcaseView;
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        mListener = listener;
    }

    public ShowcaseOptions getConfigOptions() {
        return mOptions;
    }

    public boolean isActual() {
        return !mHidden && !mTargetDetached && getParent() != null && !mActivity.isFinishing();
    }

    public void show() {
        if (mHidden) {
            return;
        }
        mShown = true;
        setVisibility(VISIBLE);
        bringToFront();
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    public void hide() {
        if (mHidden) {
            return;
        }
        mHidden = true;
        setVisibility(GONE);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mShown && mListener != null) {
            mListener.onShowcaseViewHide(this);
            mListener.onShowcaseViewDidHide(this);
        }
    }

    @Override
    public void onClick(View view) {
        hide();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int margin = dp(16);
        mTextBlock.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - 2 * margin), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        final int margin = dp(16);
        final int blockWidth = mTextBlock.getMeasuredWidth();
        final int blockHeight = mTextBlock.getMeasuredHeight();
        final int centreX = getTargetCentreX();
        final int centreY = getTargetCentreY();
        final int x = Math.max(margin, Math.min(centreX - blockWidth / 2, width - margin - blockWidth));
        final int y = centreY < height / 2
                ? centreY + mTarget.getHeight() / 2 + margin
                : centreY - mTarget.getHeight() / 2 - margin - blockHeight;
        mTextBlock.layout(x, y, x + blockWidth, y + blockHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getTargetCentreX(), getTargetCentreY(), dp(RADIUS_DP) * mOptions.getScale(), mRingPaint);
    }

    private int getTargetCentreX() {
        mTarget.getLocationInWindow(mLocation);
        final int targetX = mLocation[0];
        getLocationInWindow(mLocation);
        return targetX - mLocation[0] + mTarget.getWidth() / 2;
    }

    private int getTargetCentreY() {
        mTarget.getLocationInWindow(mLocation);
        final int targetY = mLocation[1];
        getLocationInWindow(mLocation);
        return targetY - mLocation[1] + mTarget.getHeight() / 2;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static TextView createTextView(Context context, int sizeSp, int color) {
        final TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        return textView;
    }
}
