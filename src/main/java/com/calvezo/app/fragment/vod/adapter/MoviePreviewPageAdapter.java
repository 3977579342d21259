/*
 * Pager adapter with a single page: the info fragment of the movie whose id was given, titled with
 * the movie tab string. getItem ignores the position, since 0 is the only one.
 */
package com.calvezo.app.fragment.vod.adapter;

import android.support.v4.app.Fragment;

import com.calvezo.app.R;
import com.calvezo.app.fragment.vod.VideoInfoFragment;

/**
 * The preview of a movie: its info card alone.
 */
public class MoviePreviewPageAdapter extends ChildFragmentStatePagerAdapter {

    private final int mMovieId;

    public MoviePreviewPageAdapter(Fragment parent, int movieId) {
        super(parent);
        mMovieId = movieId;
    }

    @Override
    public Fragment getItem(int position) {
        return VideoInfoFragment.Factory.movie(mMovieId);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getString(R.string.vod_tab_movie);
    }
}
