/*
 * Pager adapter with three pages built from a series id and an episode id. The pages are the
 * series info, the episode info, then the series' episode list with the episode id passed along.
 * getItem and getPageTitle must keep the same position order. Both send every position past 1 to
 * the default branch, that is, the episode list.
 */
package com.calvezo.app.fragment.vod.adapter;

import android.support.v4.app.Fragment;

import com.calvezo.app.R;
import com.calvezo.app.fragment.vod.VideoInfoFragment;
import com.calvezo.app.fragment.vod.VideoListFragment;

/**
 * The preview of a series episode: the series' info card, the episode's info card, and the list of
 * episodes with this one marked.
 */
public class SeriesPreviewPageAdapter extends ChildFragmentStatePagerAdapter {

    private final int mSeriesId;
    private final int mMovieId;

    public SeriesPreviewPageAdapter(Fragment parent, int seriesId, int movieId) {
        super(parent);
        mSeriesId = seriesId;
        mMovieId = movieId;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return VideoInfoFragment.Factory.series(mSeriesId);
            case 1:
                return VideoInfoFragment.Factory.movie(mMovieId);
            default:
                // Reached for position 2; getCount keeps positions within 0 to 2.
                return VideoListFragment.Factory.episodes(mSeriesId, mMovieId);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return getString(R.string.vod_tab_series);
            case 1:
                return getString(R.string.vod_tab_episode);
            default:
                return getString(R.string.vod_tab_episodes);
        }
    }
}
