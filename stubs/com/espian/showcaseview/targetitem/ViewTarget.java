package com.espian.showcaseview.targetitem;

import android.view.View;

/**
 * Stand-in for ShowcaseView's {@code ViewTarget} (the {@code com.espian.showcaseview} fork the
 * code calls is not served): the view a showcase points at.
 */
public class ViewTarget {
    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }
}
