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
 * The genres, after an "all genres" entry, with the selected one marked. Genres are matched by id,
 * since the selected one may be a copy read back from a Parcel.
 */
public class GenreAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Genre> mGenres = new ArrayList<Genre>();
    private Genre mSelectedGenre;

    public GenreAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<Genre> genres) {
        mGenres.clear();
        // A null list leaves the adapter empty with no "all" entry; an empty list gives the "all"
        // entry alone.
        if (genres != null) {
            mGenres.add(Genre.createSelectAll(mContext.getString(R.string.vod_genre_all)));
            // Genres keep the order given, starting at position 1.
            mGenres.addAll(genres);
        }
        notifyDataSetChanged();
    }

    public Genre getSelectedGenre() {
        return mSelectedGenre;
    }

    public void setSelectedGenre(Genre genre) {
        // The genre is not checked against the list; one not in it leaves no row marked.
        mSelectedGenre = genre;
        notifyDataSetChanged();
    }

    /**
     * Position of the genre with the same id, or -1.
     */
    public int getPosition(Genre genre) {
        for (int i = 0; i < mGenres.size(); i++) {
            // The first row with the same id wins; the "all" entry matches a genre carrying
            // SELECT_ALL_ID.
            if (mGenres.get(i).getId() == genre.getId()) {
                return i;
            }
        }
        return -1;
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
        // Row ids are genre ids, so the "all" entry's id is SELECT_ALL_ID.
        return mGenres.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view = bind(position, convertView, parent, R.layout.vod_genre_list_item);
        // No selection yet means all genres.
        final int selectedId = mSelectedGenre != null ? mSelectedGenre.getId() : Genre.SELECT_ALL_ID;
        view.setActivated(mGenres.get(position).getId() == selectedId);
        return view;
    }

    /**
     * The item's view in this layout (a TextView) with the genre's title.
     */
    protected TextView bind(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view must come from the same layout, since it is cast to TextView and reused
        // as is.
        final TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(layout, parent, false));
        view.setText(mGenres.get(position).getTitle());
        return view;
    }
}
