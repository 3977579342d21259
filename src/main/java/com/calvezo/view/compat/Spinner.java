/*
 * Adapts the platform spinner's selection callbacks to the compat listener type, so code written
 * against the compat AdapterView can listen to this spinner.
 */
package com.calvezo.view.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * The platform spinner, reporting selections to a compat {@link AdapterView.OnItemSelectedListener}.
 */
public class Spinner extends android.widget.Spinner implements AdapterView<SpinnerAdapter> {

    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overloads rather than overrides the platform setter, since the parameter type differs. A
     * null listener clears the platform listener; otherwise each callback is forwarded with this
     * spinner as the parent, the compat view the listener expects.
     */
    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(Spinner.this, view, position, id);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                listener.onNothingSelected(Spinner.this);
            }
        });
    }
}
