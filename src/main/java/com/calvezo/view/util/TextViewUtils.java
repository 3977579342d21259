/*
 * Gives a TextView an upper-case display by installing a transformation method, so only the drawn
 * text changes while the text the view holds stays as set.
 */
package com.calvezo.view.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public abstract class TextViewUtils {

    /**
     * A null view is ignored and nothing is installed.
     */
    public static void setAllCaps(TextView textView) {
        if (textView != null) {
            textView.setTransformationMethod(new AllCapsTransformationMethod(textView.getContext()));
        }
    }

    private static final class AllCapsTransformationMethod implements TransformationMethod {

        private final Locale mLocale;

        public AllCapsTransformationMethod(Context context) {
            // The locale is read once here, so a later language change does not reach this
            // instance until setAllCaps runs again.
            mLocale = context.getResources().getConfiguration().locale;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // A null source is returned as null.
            return source != null ? source.toString().toUpperCase(mLocale) : null;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused,
                                   int direction, Rect previouslyFocusedRect) {
        }

    }

}
