/*
 * Shows video items in a grid grouped under headers and loads them through spice requests that
 * each subclass configures. Paging continues as the user scrolls. On start the fragment registers
 * on the default event bus. If the adapter is empty, it creates a RequestHandler and passes it
 * with the arguments to requestDataFromBundle. The handler waits for its base and optional
 * featured request and then shows an error or fills the adapter. After that the same handler
 * fetches further pages for the scroll listener. Clicks, retries and reconnects travel over the
 * event bus.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.SearchRequest;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;
import com.calvezo.app.event.ClickEvent;
import com.calvezo.app.event.ClickEventListener;
import com.calvezo.app.event.NetworkEvent;
import com.calvezo.app.event.NetworkEventListener;
import com.calvezo.app.fragment.EndlessScrollListener;
import com.calvezo.app.fragment.vod.adapter.VideoListAdapter;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEvent;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import de.greenrobot.event.EventBus;

public abstract class VideoListFragment extends VideoRoboGridFragment
    implements ClickEventListener.ErrorRetryClick, NetworkEventListener.NetworkStateChanged {
    /**
     * Each builder stores its inputs in an arguments Bundle under the Argument keys, and the
     * matching subclass reads them back in requestDataFromBundle. Fragment arguments are kept by
     * the framework when the fragment is recreated.
     */
    public abstract static class Factory {
        public static VideoListFragment genre(Genre genre) {
            VideoListFragment fragment = new VideoListGenreFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable(Argument.GENRE, genre);
            fragment.setArguments(arguments);
            return fragment;
        }

        public static VideoListFragment featured(Genre genre) {
            VideoListFragment fragment = new VideoListFeaturedFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable(Argument.GENRE, genre);
            fragment.setArguments(arguments);
            return fragment;
        }

        public static VideoListFragment episodes(int seriesId, int movieIdSelected) {
            VideoListFragment fragment = new VideoListEpisodesFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(Argument.SERIES_ID, seriesId);
            arguments.putInt(Argument.MOVIE_ID_SELECTED, movieIdSelected);
            fragment.setArguments(arguments);
            return fragment;
        }

        public static VideoListFragment search(String term, Genre genre) {
            VideoListFragment fragment = new VideoListSearchFragment();
            Bundle arguments = new Bundle();
            arguments.putString(Argument.TERM, term);
            arguments.putParcelable(Argument.GENRE, genre);
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    /**
     * These keys are written by Factory and read by subclasses, so both sides refer to the same
     * constants.
     */
    protected static final class Argument {
        protected static final String GENRE = "genre";
        protected static final String SERIES_ID = "seriesId";
        protected static final String MOVIE_ID_SELECTED = "movieIdSelected";
        protected static final String TERM = "term";
    }

    private final static class State {
        /**
         * Under this key onSaveInstanceState stores the first visible grid position, which
         * loadVideosItems reads back after a load.
         */
        private static final String SCROLL_TOP = "scrollTop";
    }

    private static final String TAG = Log.makeLogTag(VideoListFragment.class);

    private final EventBus mEventBus = EventBus.getDefault();

    private VideoListAdapter mAdapter;
    /**
     * Holds the state passed to onViewStateRestored. It is used when the asynchronous load
     * finishes, and it is null on a fresh start.
     */
    private Bundle mRestoredState;
    /**
     * This is the footer progress view for page loads. Every use checks it for null.
     */
    private View mLoadMoreProgress;
    /**
     * Points to the handler of the latest initial load, which is replaced on each reload. The
     * scroll listener uses it for later pages, and onComplete compares against it to drop results
     * from an older handler.
     */
    private RequestHandler mRequestHandler;

    /**
     * Receives grid scroll callbacks through onGridScroll and calls onLoadMore when another page
     * is wanted.
     */
    private final EndlessVideoListener mScrollListener = new EndlessVideoListener();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance, so its items outlive view recreation.
        // requestData relies on this to skip reloading.
        mAdapter = new VideoListAdapter(getActivity());
        setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before requestData so that retry and network events raised during
        // loading reach this fragment. onStop undoes it.
        mEventBus.register(this);
        requestData();
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);
        super.onStop();
    }

    /**
     * Starts a fresh load only when the adapter holds nothing: it hides the grid, replaces the
     * handler and lets the subclass configure and submit it. With items present it just shows the
     * grid. Retry clicks and reconnects also come here, so they reload only an empty list.
     */
    private void requestData() {
        if (mAdapter.isEmpty()) {
            setGridVisible(false);
            mRequestHandler = new RequestHandler();
            requestDataFromBundle(mRequestHandler, getArguments());
        } else {
            setGridVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the generic grid layout and swaps the video list layout into its ViewStub. If
        // the stub is missing, the plain layout is returned.
        final View content = inflater.inflate(R.layout.fragment_robo_grid, container, false);

        if (content != null) {
            final ViewStub stub = (ViewStub) content.findViewById(R.id.grid_list_content);
            if (stub != null) {
                stub.setLayoutResource(R.layout.view_video_list);
                stub.inflate();
            }
        }

        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadMoreProgress = view.findViewById(R.id.load_more_layout);

        setFadingEdgeEnabled(true);
        // The grid stays hidden until requestData finds existing items or a load result arrives.
        setGridVisible(false);

        // Retry goes through the event bus and arrives at onEventMainThread(ErrorRetryClick),
        // which runs requestData while the fragment is registered.
        final Button errorRetryBtn = (Button) view.findViewById(R.id.error_retry_button);
        errorRetryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mEventBus.post(new ClickEvent.ErrorRetryClick());
            }
        });
    }

    @Override
    public VideoListAdapter getAdapter() {
        return (VideoListAdapter) super.getAdapter();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type is logged and ignored, which keeps the cast in getAdapter valid.
        if (!(adapter instanceof VideoListAdapter)) {
            Log.w(TAG, "You can set adapter with class instanceof: " + VideoListAdapter.class);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State may be saved when no view exists, so the grid is read only when it does.
        if (getView() != null) {
            final GridView grid = getGridView();
            if (grid != null) {
                // Stores the adapter position of the first visible cell, for example 12 after
                // scrolling past twelve items.
                outState.putInt(State.SCROLL_TOP, grid.getFirstVisiblePosition());
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Kept for loadVideosItems, which runs later when the load completes.
        mRestoredState = savedInstanceState;
    }

    @Override
    protected void onGridScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Adds the featured category only when both the list and its header exist. onComplete calls
     * this before loadVideosItems, so featured items come first.
     */
    private void loadFeaturedItems(ContentItem.List featuredList, Header header) {
        if (featuredList != null && header != null) {
            Log.v(TAG, "Loading featured list to adapter..." + featuredList);
            mAdapter.addCategory(featuredList, header);
        }
    }

    private void loadVideosItems(ContentItem.List list, Header header) {
        Log.v(TAG, "Loading video list to adapter..." + list);
        if (list != null) {
            mAdapter.addCategory(list, header);
        }
        // The emptiness check covers featured items as well, since they may have been added just
        // before.
        if (!mAdapter.isEmpty()) {
            if (mRestoredState != null && getView() != null) {
                GridView grid = getGridView();
                final int scrollTopSaved = mRestoredState.getInt(State.SCROLL_TOP, 0);
                // getInt returns 0 when the key is absent, and 0 needs no scrolling. A saved 12
                // selects item 12, so the grid reopens where the user left it.
                if (grid != null && scrollTopSaved > 0) {
                    grid.setSelection(scrollTopSaved);
                }
            }
        } else {
            setEmptyText(R.string.vod_video_list_error_empty);
        }
        // Both branches show the grid, either with items or with the empty text.
        setGridVisible(true);
    }

    /**
     * Subclasses read their arguments, call setRequest (required) and optionally
     * setFeaturedRequest, then call submit exactly once.
     */
    protected abstract void requestDataFromBundle(RequestHandler requestHandler, Bundle bundle);

    private void showError(SpiceException e) {
        // Connectivity failures get the initialization message and other failures get the internal
        // error text. Either way the grid is then made visible, as in loadVideosItems.
        if (e instanceof NetworkException || e instanceof NoNetworkException) {
            setEmptyText(getResources().getString(R.string.api_error_init_message));
        } else {
            setEmptyText(getResources().getString(R.string.error_internal));
        }
        setGridVisible(true);
    }

    @Override
    public void onListItemClick(GridView parent, View v, int position, long id) {
        // A null item at that position posts no event.
        final ContentItem item = (ContentItem) getAdapter().getItem(position);
        if (item != null) {
            mEventBus.post(new VideoListFragmentEvent.Click(item));
        }
    }

    @Override
    public void onHeaderClick(StickyGridHeadersGridView gridView, View view, long headerId) {
        // The grid supplies header ids as long values, while the adapter looks headers up by int.
        final Header header = mAdapter.getHeaderById((int) headerId);
        mEventBus.post(new VideoListFragmentEvent.HeaderClick(header));
    }

    public void onEventMainThread(ClickEvent.ErrorRetryClick event) {
        requestData();
    }

    @Override
    public void onEventMainThread(NetworkEvent.NetworkStateChanged event) {
        // Only a reconnect triggers requestData, and that reloads only if the adapter is still
        // empty.
        if (event.isConnected()) {
            requestData();
        }
    }

    /**
     * Connects the base scroll listener to the request handler. onLoadMore asks for the given
     * page, and notifyResult reports the outcome through setResult and hides the footer progress.
     */
    private class EndlessVideoListener extends EndlessScrollListener {
        @Override
        public void onLoadMore(int page) {
            if (mRequestHandler == null) {
                Log.w(TAG, "Cannot find request handler!");
                return;
            }

            // setEnabled(false) is called before the fetch, so the page at the limit is still
            // requested. With a max page of 3, page 3 loads and then paging stops.
            if (mRequestHandler.isLastPage(page)) {
                setEnabled(false);
            }
            if (mLoadMoreProgress != null) {
                mLoadMoreProgress.setVisibility(View.VISIBLE);
            }
            // newPage throws an IllegalStateException until the initial load has completed
            // successfully.
            mRequestHandler.newPage(page);
        }

        private void notifyResult(boolean success) {
            setResult(success);
            if (mLoadMoreProgress != null) {
                mLoadMoreProgress.setVisibility(View.GONE);
            }
            if (!success) {
                // A failed page shows a long toast, and the items already loaded stay in place.
                Toast.makeText(getActivity(), R.string.vod_video_list_error_more, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs one base request and an optional featured request, then publishes results only after
     * both have answered. The counter grows with each configured request and shrinks with each
     * listener callback. At zero, onComplete shows the stored error or loads the lists. Once
     * complete, the same handler fetches further pages of the base request.
     */
    protected class RequestHandler {
        private SearchRequest mBaseRequest;
        private ContentItem.List mBaseList;
        private Header mBaseHeader;
        private SearchRequest mFeaturedRequest;
        private ContentItem.List mFeaturedList;
        private Header mFeaturedHeader;
        /**
         * Only a base request failure is stored here. A failed featured request just leaves its
         * list null, and the page loads without that category.
         */
        private SpiceException mSpiceException;
        /**
         * Counts the requests still waiting for a callback. Genre lists configure two, search
         * lists one.
         */
        private int mRequestCounter;
        /**
         * mSubmitted blocks a second submit. mCompleted lets newPage run only after results have
         * loaded successfully.
         */
        private boolean mSubmitted;
        private boolean mCompleted;

        public RequestHandler setRequest(SearchRequest request) {
            return setRequest(request, null);
        }

        public RequestHandler setRequest(SearchRequest request, Header header) {
            // Each request slot can be set once; a repeat fails the state check and a null request
            // fails checkNotNull. Each successful call adds one expected callback.
            Preconditions.checkState(mBaseRequest == null);
            Preconditions.checkNotNull(request);
            this.mBaseRequest = request;
            this.mBaseHeader = header;
            updateRequestCount();
            return this;
        }

        public RequestHandler setFeaturedRequest(SearchRequest request, Header header) {
            Preconditions.checkState(mFeaturedRequest == null);
            Preconditions.checkNotNull(request);
            this.mFeaturedRequest = request;
            this.mFeaturedHeader = header;
            updateRequestCount();
            return this;
        }

        private void updateRequestCount() {
            mRequestCounter++;
        }

        public void newPage(int page) {
            Preconditions.checkState(mCompleted);
            // The base request is replaced with what newPage returns, so isLastPage and later
            // pages use the latest one.
            mBaseRequest = mBaseRequest.newPage(page);
            executeSpiceRequest(mBaseRequest, mMoreRequestListener);
        }

        public boolean isLastPage(int page) {
            // For example, page 5 counts as the last page when the max page is 5.
            return page >= mBaseRequest.getMaxPage();
        }

        public void submit() {
            Preconditions.checkState(!mSubmitted);
            Preconditions.checkState(mBaseRequest != null, "Cannot process empty request!");

            mSubmitted = true;
            // The result fields are cleared before execution so that onComplete sees only this
            // run's outcomes.
            mBaseList = null;
            mFeaturedList = null;
            mSpiceException = null;

            // Both requests are issued before any result is handled. onComplete waits on the
            // counter, whichever answers first.
            if (mFeaturedRequest != null) {
                executeSpiceRequest(mFeaturedRequest, new FeaturedRequestListener());
            }

            executeSpiceRequest(mBaseRequest, new VideoRequestListener());
        }

        private void requestProcessed() {
            mRequestCounter--;
            // For a genre list the count starts at 2. The first callback leaves 1, and the second
            // reaches 0 and completes.
            if (mRequestCounter <= 0) {
                onComplete();
            }
        }

        private void onComplete() {
            // A handler replaced by a newer load leaves its results unused.
            if (mRequestHandler != this) {
                return;
            }
            // A stored base failure takes precedence over any lists received. On success, featured
            // items load before base items, and mCompleted then enables paging.
            if (mSpiceException != null) {
                showError(mSpiceException);
            } else {
                loadFeaturedItems(mFeaturedList, mFeaturedHeader);
                loadVideosItems(mBaseList, mBaseHeader);
                mCompleted = true;
            }
        }

        /**
         * All page requests share this listener. Its results bypass the counter and are appended
         * to the adapter's last category.
         */
        private final RequestListener<ContentItem.List> mMoreRequestListener =
            new RequestListener<ContentItem.List>() {
                @Override
                public void onRequestSuccess(ContentItem.List contentItemList) {
                    Log.i(TAG, "Videos more request success: " + contentItemList);
                    final VideoListAdapter adapter = getAdapter();
                    if (adapter == null) {
                        // A missing adapter is treated as a failure so that the scroll listener is
                        // still notified and hides its progress.
                        onRequestFailure(new SpiceException("Adapter not found"));
                    } else {
                        adapter.appendToLastCategory(contentItemList);
                        mScrollListener.notifyResult(true);
                    }
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    Log.e(TAG, "Videos more request failed", e);
                    mScrollListener.notifyResult(false);
                }
            };

        /**
         * Success and failure both count a request as processed, so onComplete runs even when one
         * request fails.
         */
        private abstract class AbstractVideoRequestListener implements RequestListener<ContentItem.List> {
            @Override
            public void onRequestSuccess(ContentItem.List contentItemList) {
                Log.i(TAG, "Videos request success: " + contentItemList);
                requestProcessed();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                Log.e(TAG, "Videos request failed.", e);
                requestProcessed();
            }
        }

        private final class VideoRequestListener extends AbstractVideoRequestListener {
            @Override
            public void onRequestSuccess(ContentItem.List contentItemList) {
                mBaseList = contentItemList;
                super.onRequestSuccess(contentItemList);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // The featured request is cancelled because onComplete takes the error path and
                // would not use featured results.
                mSpiceException = e;
                if (mFeaturedRequest != null) {
                    mFeaturedRequest.cancel();
                }
                super.onRequestFailure(e);
            }
        }

        private final class FeaturedRequestListener extends AbstractVideoRequestListener {
            @Override
            public void onRequestSuccess(ContentItem.List contentItemList) {
                // Featured failures use the inherited handling and store no exception.
                mFeaturedList = contentItemList;
                super.onRequestSuccess(contentItemList);
            }
        }
    }
}
