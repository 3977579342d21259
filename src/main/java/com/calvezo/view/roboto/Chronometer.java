/*
 * A platform Chronometer whose constructors all end in the three-argument one, which hands the
 * view, its attributes and its style to RobotoTypefaceManager.initTypeface.
 */
package com.calvezo.view.roboto;

import android.content.Context;
import android.util.AttributeSet;

public class Chronometer extends android.widget.Chronometer {
    public Chronometer(Context context) {
        this(context, null);
    }

    public Chronometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        RobotoTypefaceManager.initTypeface(this, attrs, defStyle);
    }
}
