/*
 * An input method ExtractEditText whose every constructor chains to the three-argument one, so
 * RobotoTypefaceManager.initTypeface runs on it after the platform constructor finishes.
 */
package com.calvezo.view.roboto;

import android.content.Context;
import android.util.AttributeSet;

public class ExtractEditText extends android.inputmethodservice.ExtractEditText {
    public ExtractEditText(Context context) {
        this(context, null);
    }

    public ExtractEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtractEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        RobotoTypefaceManager.initTypeface(this, attrs, defStyle);
    }
}
