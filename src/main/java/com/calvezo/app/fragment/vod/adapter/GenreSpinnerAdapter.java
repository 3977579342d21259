package com.calvezo.app.fragment.vod.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Genre choices of the search screen: "all genres" first, then the genres loaded, as spinner items.
 */
public class GenreSpinnerAdapter extends GenreAdapter {

    public GenreSpinnerAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The spinner item marks no selection; the spinner shows its own choice.
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down list uses the platform's drop-down item layout with the same title.
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }
}
