/*
 * Finds the grid, progress and empty views once the view exists. Item clicks, scrolls and, on a
 * sticky-header grid, header clicks are forwarded to hooks that subclasses override. An adapter or
 * empty text set before the view exists is kept in fields and applied in onViewCreated. The view
 * references are cleared in onDestroyView, so later setters only update the fields.
 * updateVisibility decides which of the three views shows from mGridVisible and whether the
 * adapter is empty.
 */
package com.calvezo.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calvezo.app.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * A grid counterpart of ListFragment that runs RoboSpice requests through the spice service its
 * subclass sets, as {@link RoboFragment} does. Its layout holds the grid
 * ({@code android.R.id.list}, a plain or a StickyGridHeaders grid), a progress view ({@code progress_layout}) and an empty view
 * ({@code empty_layout} with {@code empty_text}).
 */
public class RoboGridFragment extends RoboFragment {

    private ListAdapter mAdapter;
    private GridView mGridView;
    private View mProgressView;
    private View mEmptyView;
    private TextView mEmptyTextView;
    private CharSequence mEmptyText;
    /**
     * Starts false, so the progress view shows until setGridVisible(true) is called.
     */
    private boolean mGridVisible;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // RoboFragment toggles its own progress, content and empty views here first;
        // updateVisibility at the end then sets the progress and empty views again, so this
        // class's state decides.
        super.onViewCreated(view, savedInstanceState);
        // The layout must hold a GridView under android.R.id.list, since the listener calls below
        // use it without a null check.
        mGridView = (GridView) view.findViewById(android.R.id.list);
        mProgressView = view.findViewById(R.id.progress_layout);
        mEmptyView = view.findViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((GridView) parent, v, position, id);
            }
        });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onGridScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        // Only a StickyGridHeaders grid has header clicks; a plain GridView gets no header
        // listener.
        if (mGridView instanceof StickyGridHeadersGridView) {
            ((StickyGridHeadersGridView) mGridView).setOnHeaderClickListener(
                    new StickyGridHeadersGridView.OnHeaderClickListener() {
                        @Override
                        public void onHeaderClick(AdapterView<?> parent, View v, long id) {
                            RoboGridFragment.this.onHeaderClick((StickyGridHeadersGridView) parent, v, id);
                        }
                    });
        }
        // Applies an adapter that was set before the view existed.
        if (mAdapter != null) {
            mGridView.setAdapter(mAdapter);
        }
        if (mEmptyText != null && mEmptyTextView != null) {
            mEmptyTextView.setText(mEmptyText);
        }
        updateVisibility();
    }

    @Override
    public void onDestroyView() {
        // Once these are null, setters called with no view only store their values, which the next
        // onViewCreated applies.
        mGridView = null;
        mProgressView = null;
        mEmptyView = null;
        mEmptyTextView = null;
        super.onDestroyView();
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mGridView != null) {
            mGridView.setAdapter(adapter);
        }
    }

    /**
     * The adapter as set, not the wrapper a StickyGridHeaders grid puts around it.
     */
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public GridView getGridView() {
        return mGridView;
    }

    /**
     * False shows the progress; true shows the grid, or the empty view while the adapter is empty.
     */
    public void setGridVisible(boolean visible) {
        mGridVisible = visible;
        updateVisibility();
    }

    public void setEmptyText(int resId) {
        setEmptyText(getText(resId));
    }

    /**
     * Unlike RoboFragment's version, this only sets the text and does not show the empty view;
     * showing it is left to updateVisibility.
     */
    public void setEmptyText(CharSequence text) {
        mEmptyText = text;
        if (mEmptyTextView != null) {
            mEmptyTextView.setText(text);
        }
    }

    public void setFadingEdgeEnabled(boolean enabled) {
        if (mGridView != null) {
            mGridView.setVerticalFadingEdgeEnabled(enabled);
        }
    }

    /**
     * Hooks that do nothing by default; subclasses override the ones they need.
     */
    public void onListItemClick(GridView parent, View view, int position, long id) {
    }

    public void onHeaderClick(StickyGridHeadersGridView gridView, View view, long headerId) {
    }

    protected void onGridScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void updateVisibility() {
        if (mGridView == null) {
            return;
        }
        // A null adapter counts as empty. Example: with mGridVisible true and an empty adapter,
        // the grid and progress are hidden and the empty view shows. With mGridVisible false, only
        // the progress shows, whatever the adapter holds.
        final boolean empty = mAdapter == null || mAdapter.isEmpty();
        mGridView.setVisibility(mGridVisible && !empty ? View.VISIBLE : View.GONE);
        if (mProgressView != null) {
            mProgressView.setVisibility(mGridVisible ? View.GONE : View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mGridVisible && empty ? View.VISIBLE : View.GONE);
        }
    }
}
