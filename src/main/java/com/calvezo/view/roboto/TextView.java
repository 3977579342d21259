/*
 * Constructors chain to the three-argument form, so initTypeface runs once per view, after the
 * platform TextView has applied its attributes.
 */
package com.calvezo.view.roboto;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView in the Roboto typeface its attributes choose (see RobotoTypefaceManager).
 */
public class TextView extends android.widget.TextView {
    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        // Uses the theme's TextView style as the default, as the platform does.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        RobotoTypefaceManager.initTypeface(this, attrs, defStyle);
    }
}
