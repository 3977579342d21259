package com.calvezo.view.compat;

import android.view.View;
import android.widget.Adapter;

/**
 * The compat widgets' adapter view type: carries the item-selection listener that
 * {@link Spinner} reports to.
 */
public interface AdapterView<T extends Adapter> {

    /** Told when an item is selected, or the selection goes away. */
    interface OnItemSelectedListener {
        /**
         * position and id are passed on as the platform spinner reports them.
         */
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        /**
         * This is called when the platform spinner reports that no item is selected.
         */
        void onNothingSelected(AdapterView<?> parent);
    }
}
