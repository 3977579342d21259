/*
 * A platform MultiAutoCompleteTextView; each constructor chains to the full one, which calls
 * RobotoTypefaceManager.initTypeface with the view, its attributes and its default style after
 * super.
 */
package com.calvezo.view.roboto;

import android.content.Context;
import android.util.AttributeSet;

public class MultiAutoCompleteTextView extends android.widget.MultiAutoCompleteTextView {
	public MultiAutoCompleteTextView(Context context) {
		this(context, null);
	}

	public MultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		RobotoTypefaceManager.initTypeface(this, attrs, defStyle);
	}
}
