/*
 * Phone layout of the browser: a ViewPager with a sliding tab strip whose pages come from
 * VideoBrowserMobilePageAdapter, built for the current genre. The adapter is built in onCreate,
 * before any view exists, and attached in onViewCreated. A genre change builds a new adapter, and
 * a repeat genre click only returns the pager to page 1.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.fragment.vod.adapter.VideoBrowserMobilePageAdapter;
import com.calvezo.view.PagerSlidingTabStrip;

public class VideoBrowserMobileFragment extends VideoBrowserFragment {

    private ViewPager mPager;
    private PagerSlidingTabStrip mPagerTabs;

    private PagerAdapter mAdapter;

    public VideoBrowserMobileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVisibleContent(ContentView.LOADING);
        // Created before the view so that setupViewPager has an adapter to attach.
        createAdapter(getGenre());
    }

    private void createAdapter(Genre genre) {
        mAdapter = new VideoBrowserMobilePageAdapter(this, genre);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_robo_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPager = (ViewPager)view.findViewById(R.id.pager);
        mPagerTabs = (PagerSlidingTabStrip)view.findViewById(R.id.pager_tabs);

        setupViewPager();
    }

    private void setupViewPager() {
        mPager.setAdapter(mAdapter);
        mPagerTabs.setViewPager(mPager);

        mPagerTabs.setVisibility(View.VISIBLE);
        // Page index 1 is selected at setup, after every genre change and on a repeat genre click.
        mPager.setCurrentItem(1);
        setVisibleContent(ContentView.CONTENT);
    }

    @Override
    protected void onGenreChanged(Genre genre) {
        super.onGenreChanged(genre);

        createAdapter(genre);
        // A new adapter replaces the old one instead of refreshing it; mPager is only set in
        // onViewCreated, so the view must exist by now.
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(1);
    }

    @Override
    protected void onGenreClicked() {
        super.onGenreClicked();

        mPager.setCurrentItem(1);
    }
}
