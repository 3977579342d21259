package com.calvezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.calvezo.view.SeekTimeBar;

/**
 * The live channel's "seek back from now" picker of the seek dialog: a {@link SeekTimeBar} that
 * takes the channel's start in seconds, as the channel info gives it.
 */
public class SeekTimebarView extends SeekTimeBar {

    public SeekTimebarView(Context context) {
        super(context);
    }

    public SeekTimebarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekTimebarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Spans the bar from the start (in seconds since the epoch) to now. */
    @Override
    public SeekTimeBar create(long startTimeSeconds) {
        // The base bar takes milliseconds: a start of 1,000,000,000 s is passed on as
        // 1,000,000,000,000 ms.
        return super.create(startTimeSeconds * 1000L);
    }
}
