/*
 * Shows a movie or series preview as pages in a ViewPager, with tabs only for series. Arguments
 * select a series adapter when both ids are positive and a movie adapter when only the movie id
 * is; otherwise the internal error text is shown. While started, the fragment listens on the
 * default event bus. Info and episode-select events switch pages. List item clicks and
 * previous/next clicks rebuild the series adapter for the new movie id and go to page 1.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.fragment.RoboFragment;
import com.calvezo.app.fragment.vod.adapter.ChildFragmentStatePagerAdapter;
import com.calvezo.app.fragment.vod.adapter.MoviePreviewPageAdapter;
import com.calvezo.app.fragment.vod.adapter.SeriesPreviewPageAdapter;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEventListener;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEventListener;
import com.calvezo.view.PagerSlidingTabStrip;

import de.greenrobot.event.EventBus;

public class VideoPreviewFragment extends RoboFragment implements
    VideoInfoFragmentEventListener.Failed,
    VideoInfoFragmentEventListener.InfoEpisodeClick,
    VideoInfoFragmentEventListener.PrevNextClick,
    VideoInfoFragmentEventListener.SelectEpisodeClick,
    VideoListFragmentEventListener.Click {
    /**
     * series also stores the flag read by isInfoTab. movie stores only the movie id, so the series
     * id defaults to 0 and the movie adapter is chosen.
     */
    public abstract static class Factory {
        public static VideoPreviewFragment series(int seriesId, int movieId, boolean showInfoTab) {
            VideoPreviewFragment fragment = new VideoPreviewFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(Argument.SERIES_ID, seriesId);
            arguments.putInt(Argument.MOVIE_ID, movieId);
            arguments.putBoolean(Argument.SHOW_INFO_TAB, showInfoTab);
            fragment.setArguments(arguments);
            return fragment;
        }

        public static VideoPreviewFragment movie(int movieId) {
            VideoPreviewFragment fragment = new VideoPreviewFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(Argument.MOVIE_ID, movieId);
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    private static final class Argument {
        private static final String SERIES_ID = "seriesId";
        private static final String MOVIE_ID = "movieId";
        private static final String SHOW_INFO_TAB = "showInfoTab";
    }

    private final EventBus mEventBus = EventBus.getDefault();

    /**
     * Holds the current movie id. updateEpisodeInfo changes it, and the Failed handler compares
     * against it.
     */
    private int mSeriesId;
    private int mMovieId;
    private ViewPager mPager;
    private PagerSlidingTabStrip mPagerTabs;
    private ChildFragmentStatePagerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts in the loading state. onViewCreated switches to content only if an adapter was
        // built.
        setVisibleContent(ContentView.LOADING);

        final Bundle arguments = getArguments();
        if (arguments == null) {
            setEmptyText(R.string.error_internal);
        } else {
            mSeriesId = arguments.getInt(Argument.SERIES_ID, 0);
            mMovieId = arguments.getInt(Argument.MOVIE_ID, 0);
            // For example, series 7 with movie 12 gets the series adapter, series 0 with movie 12
            // gets the movie adapter, and movie 0 gets the error text.
            if (mSeriesId > 0 && mMovieId > 0) {
                mAdapter = new SeriesPreviewPageAdapter(this, mSeriesId, mMovieId);
            } else if (mMovieId > 0) {
                mAdapter = new MoviePreviewPageAdapter(this, mMovieId);
            } else {
                setEmptyText(R.string.error_internal);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop.
        mEventBus.register(this);
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_robo_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerTabs = (PagerSlidingTabStrip) view.findViewById(R.id.pager_tabs);

        if (mAdapter != null) {
            mPager.setAdapter(mAdapter);
            if (mAdapter instanceof SeriesPreviewPageAdapter) {
                // Only the series adapter has tabs attached. When the info flag was passed, the
                // second page is selected.
                mPagerTabs.setViewPager(mPager);
                mPagerTabs.setVisibility(View.VISIBLE);
                if (isInfoTab()) {
                    mPager.setCurrentItem(1);
                }
            } else {
                hidePagerTabs();
            }
            setVisibleContent(ContentView.CONTENT);
        }
    }

    private boolean isInfoTab() {
        final Bundle arguments = getArguments();
        // Missing arguments or a missing flag count as false.
        return arguments != null && arguments.getBoolean(Argument.SHOW_INFO_TAB, false);
    }

    private void hidePagerTabs() {
        mPagerTabs.setVisibility(View.GONE);
    }

    /**
     * Page indexes 1 and 2 here and in updateEpisodeInfo follow the page order of the series
     * adapter.
     */
    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.InfoEpisodeClick event) {
        mPager.setCurrentItem(1);
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.SelectEpisodeClick event) {
        mPager.setCurrentItem(2);
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.PrevNextClick event) {
        updateEpisodeInfo(event.getId());
    }

    @Override
    public void onEventMainThread(VideoListFragmentEvent.Click event) {
        final ContentItem contentItem = event.getContentItem();
        if (contentItem != null) {
            updateEpisodeInfo(contentItem.getId());
        }
    }

    /**
     * The same id just returns to page 1. A different id builds a new SeriesPreviewPageAdapter
     * from the stored series id, sets it on the pager and then selects page 1.
     */
    private void updateEpisodeInfo(int id) {
        if (id == mMovieId) {
            mPager.setCurrentItem(1);
        } else {
            mMovieId = id;
            mAdapter = new SeriesPreviewPageAdapter(this, mSeriesId, mMovieId);
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(1);
        }
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.Failed event) {
        // Failures for a movie other than the current one are ignored. For the current movie the
        // pager moves to page 1 if it is elsewhere.
        if (event.getMovieId() != mMovieId) {
            return;
        }
        if (mPager.getCurrentItem() != 1) {
            mPager.setCurrentItem(1);
        }
    }
}
