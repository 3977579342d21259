/*
 * Applies one of three Roboto fonts to a TextView as it is built: initTypeface reads the choice
 * from the styled attributes, and obtainTypeface turns that index into a Typeface, loaded from the
 * assets the first time and taken from a static cache afterwards.
 */
package com.calvezo.view.roboto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.calvezo.view.R;

/**
 * Sets the Roboto typeface chosen by a widget's {@code typeface} attribute (regular, light,
 * bold; regular by default, bold for a bold text style), loading each font from the assets once.
 */
public final class RobotoTypefaceManager {

    /**
     * Values of the typeface attribute, also used as indexes into FONT_FILES, so the two must stay
     * in the same order.
     */
    private static final int ROBOTO_REGULAR = 0;
    private static final int ROBOTO_LIGHT = 1;
    private static final int ROBOTO_BOLD = 2;

    private static final String[] FONT_FILES = {
            "fonts/Roboto-Regular.ttf", "fonts/Roboto-Light.ttf", "fonts/Roboto-Bold.ttf"
    };

    private static final SparseArray<Typeface> sTypefaces = new SparseArray<Typeface>();

    private RobotoTypefaceManager() {
    }

    public static void initTypeface(TextView view, AttributeSet attrs, int defStyle) {
        // Returns early in the layout editor's preview, leaving the platform typeface.
        if (view.isInEditMode()) {
            return;
        }
        Typeface current = view.getTypeface();
        // A view already styled bold keeps a bold face when no typeface attribute is set.
        int fallback = current != null && current.isBold() ? ROBOTO_BOLD : ROBOTO_REGULAR;
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.RobotoTextView, defStyle, 0);
        int typeface = a.getInt(R.styleable.RobotoTextView_typeface, fallback);
        a.recycle();
        view.setTypeface(obtainTypeface(view.getContext(), typeface));
    }

    /**
     * Synchronized because the cache is static and shared by every caller; each index is loaded
     * once.
     */
    private static synchronized Typeface obtainTypeface(Context context, int typeface) {
        Typeface result = sTypefaces.get(typeface);
        if (result == null) {
            result = Typeface.createFromAsset(context.getAssets(), FONT_FILES[typeface]);
            sTypefaces.put(typeface, result);
        }
        return result;
    }
}
