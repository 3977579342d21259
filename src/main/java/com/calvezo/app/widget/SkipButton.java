package com.calvezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.calvezo.app.R;

/**
 * The button that skips a pre-roll ad. When it is shown, its tag holds the seconds (an Integer)
 * the viewer must wait: it counts them down disabled, then enables itself.
 */
public class SkipButton extends Button {

    private static final int TICK_MS = 1000;

    private int mSecondsLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // A tag of 3 shows 3, 2 and 1 one second apart, then the skip label.
            if (mSecondsLeft > 0) {
                setText(getResources().getString(R.string.ads_skip_in, mSecondsLeft));
                mSecondsLeft--;
                postDelayed(this, TICK_MS);
            } else {
                setText(R.string.ads_skip);
                setEnabled(true);
            }
        }
    };

    public SkipButton(Context context) {
        super(context);
    }

    public SkipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkipButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Drops a running countdown, so hiding the button stops the ticks and showing it again
        // restarts them.
        removeCallbacks(mTick);
        if (visibility == VISIBLE) {
            Object tag = getTag();
            // A missing or non-Integer tag counts as 0, so the button is enabled at once.
            mSecondsLeft = tag instanceof Integer ? (Integer) tag : 0;
            setEnabled(false);
            mTick.run();
        }
    }
}
