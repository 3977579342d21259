package com.calvezo.app.fragment.vod.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter whose pages are child fragments of the fragment holding the pager; subclasses
 * give the pages and their titles (read by the tab strip).
 */
public abstract class ChildFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private final Fragment mParent;

    public ChildFragmentStatePagerAdapter(Fragment parent) {
        // Pages live in the parent's child fragment manager, so they are saved and restored with
        // the parent.
        super(parent.getChildFragmentManager());
        mParent = parent;
    }

    /**
     * This reads the parent's resources, so the parent must be attached to an activity.
     */
    protected String getString(int resId) {
        return mParent.getString(resId);
    }

    @Override
    public abstract CharSequence getPageTitle(int position);
}
