package com.calvezo.app.fragment;

import android.widget.AbsListView;

/**
 * Asks for the next page once the list is scrolled near its end. Pages count from 0 (the first
 * load), so the first call asks for page 1. One page is asked for at a time, until
 * {@link #setResult} tells how it went; a failed page is asked for again once the list has been
 * scrolled, and a page that added nothing ends the paging.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private int mPage;
    private boolean mEnabled = true;
    private boolean mLoading;
    private boolean mFailed;
    private int mTotalAtLoad;
    private int mFirstAtLoad;

    public abstract void onLoadMore(int page);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list is not loaded yet: there is nothing to page.
        if (!mEnabled || mLoading || totalItemCount == 0
                || firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD < totalItemCount) {
            return;
        }
        // If the total is unchanged since the last request, that page added nothing. A success
        // then ends the paging; a failure is retried only after the first visible item moves.
        if (totalItemCount == mTotalAtLoad && (!mFailed || firstVisibleItem == mFirstAtLoad)) {
            return;
        }
        mLoading = true;
        mFailed = false;
        // The total and first position are kept to tell an empty page or an unscrolled retry from
        // real progress.
        mTotalAtLoad = totalItemCount;
        mFirstAtLoad = firstVisibleItem;
        mPage++;
        onLoadMore(mPage);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setResult(boolean success) {
        if (!success) {
            // The page number goes back so the retry asks for the same page again.
            mPage--;
            mFailed = true;
        }
        mLoading = false;
    }
}
