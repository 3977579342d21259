package com.calvezo.app.fragment.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.Genre;

import java.util.ArrayList;
import java.util.List;

/**
 * Genre choices of the search screen: "all genres" first, then the genres loaded.
 */
public class GenreSpinnerAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Genre> mGenres = new ArrayList<Genre>();

    public GenreSpinnerAdapter(Context context) {
        mContext = context;
    }

    public void setData(Genre.List genres) {
        mGenres.clear();
        if (genres != null) {
            mGenres.add(Genre.createSelectAll(mContext.getString(R.string.vod_genre_all)));
            mGenres.addAll(genres);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGenres.size();
    }

    @Override
    public Object getItem(int position) {
        return mGenres.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mGenres.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        final TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(layout, parent, false));
        view.setText(mGenres.get(position).getTitle());
        return view;
    }
}
