/*
 * A platform CompoundButton; the shorter constructors pass null attributes and a 0 default style
 * to the full one, which then calls RobotoTypefaceManager.initTypeface on the view.
 */
package com.calvezo.view.roboto;

import android.content.Context;
import android.util.AttributeSet;

public class CompoundButton extends android.widget.CompoundButton {
    public CompoundButton(Context context) {
        this(context, null);
    }

    public CompoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        RobotoTypefaceManager.initTypeface(this, attrs, defStyle);
    }
}
