package com.calvezo.widget;

import java.util.List;

/**
 * Told by the widget's list factory when it has loaded its rows; called on the factory's thread.
 */
public interface IWidgetOnDataSetChangedListener<T> {

    /**
     * result holds the rows the factory has just loaded.
     */
    void onDataSetChanged(List<T> result);
}
