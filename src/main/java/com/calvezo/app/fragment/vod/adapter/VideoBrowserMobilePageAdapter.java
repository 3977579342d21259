/*
 * Pager adapter with two pages for one genre. Position 0 is the genre list fragment created with
 * that genre; any other position is the video list of the same genre. Titles are chosen by the
 * same position test.
 */
package com.calvezo.app.fragment.vod.adapter;

import android.support.v4.app.Fragment;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.fragment.vod.GenreListFragment;
import com.calvezo.app.fragment.vod.VideoListFragment;

/**
 * The phone browser's pages: the genre list, then the videos of the genre.
 */
public class VideoBrowserMobilePageAdapter extends ChildFragmentStatePagerAdapter {

    private final Genre mGenre;

    public VideoBrowserMobilePageAdapter(Fragment parent, Genre genre) {
        super(parent);
        mGenre = genre;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? GenreListFragment.create(mGenre) : VideoListFragment.Factory.genre(mGenre);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the same test as getItem, so each title matches its page.
        return getString(position == 0 ? R.string.vod_tab_genres : R.string.vod_tab_videos);
    }
}
