/*
 * Shows video genres in a grid. The list is loaded over the network with a RoboSpice GenreRequest
 * whenever the fragment starts with an empty adapter, after a retry tap, or when the connection
 * returns. A selected genre, passed through create() or kept in saved state, is held in the
 * adapter. After a successful load the grid scrolls either to the saved first visible row or to
 * that genre. When a load fails and no data is shown yet, the empty text is replaced by a network
 * or internal error message. Retry and connectivity events arrive through the default EventBus
 * only between onStart and onStop, and clicks and finished loads are posted back onto the same
 * bus.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.GenreRequest;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.event.ClickEvent;
import com.calvezo.app.event.ClickEventListener;
import com.calvezo.app.event.NetworkEvent;
import com.calvezo.app.event.NetworkEventListener;
import com.calvezo.app.fragment.vod.adapter.GenreAdapter;
import com.calvezo.app.fragment.vod.event.GenreListFragmentEvent;
import com.calvezo.app.fragment.vod.event.ListFragmentEvent;
import com.calvezo.util.Log;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Genre list fragment implementation. Displays list of video genres.
 *
 * @see VideoRoboGridFragment
 */
public class GenreListFragment
        extends VideoRoboGridFragment
        implements ClickEventListener.ErrorRetryClick,
        NetworkEventListener.NetworkStateChanged {

    private static final String TAG = Log.makeLogTag(GenreListFragment.class);

    /**
     * This is the shared default bus, so events posted here reach every registered subscriber,
     * including this fragment's own retry handler.
     */
    private final EventBus mEventBus = EventBus.getDefault();

    private GenreAdapter mAdapter;
    private Bundle mRestoredState;

    /**
     * Receives the outcome of the request started in requestData.
     */
    private final RequestListener<Genre.List> mDataLoadListener = new RequestListener<Genre.List>() {
        @Override
        public void onRequestSuccess(Genre.List genres) {
            Log.i(TAG, "Genre request success: " + genres);
            loadData(genres);
        }
        @Override
        public void onRequestFailure(SpiceException e) {
            Log.e(TAG, "Genre request failed.", e);
            // if we does not show any data and got exception
            // lets show error message
            if (mAdapter.isEmpty()) {

                // if exception is "network" one (no connection or something else)
                // show message that app does not have internet access
                if (e instanceof NetworkException || e instanceof NoNetworkException) {
                    // Both RoboSpice network exception types get the no-internet message; any
                    // other failure gets the internal error message.
                    setEmptyText(getResources().getString(R.string.api_error_init_message));
                } else {
                    // else show internal error message
                    setEmptyText(getResources().getString(R.string.error_internal));
                }
                
                // show data set even it's empty, so empty text will be visible
                setGridVisible(true);
            }
        }
    };

    /**
     * Create new instance of {@link GenreListFragment}.
     *
     * @return a new instance of {@link GenreListFragment}.
     */
    public static GenreListFragment create() {
        // A null selection is stored as the argument, and parseArguments then ignores it.
        return create(null);
    }

    /**
     * Create new instance of {@link GenreListFragment}.
     *
     * @param selected selected genre
     * @return a new instance of {@link GenreListFragment}.
     */
    public static GenreListFragment create(Genre selected) {
        GenreListFragment fragment = new GenreListFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(State.GENRE_SELECTED, selected);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new GenreAdapter(getActivity());
        setAdapter(mAdapter);
        
        // Saved state takes priority over the creation arguments, so a genre chosen after creation
        // survives when the fragment is recreated.
        if (savedInstanceState != null) {
            parseArguments(savedInstanceState);
        } else {
            parseArguments(getArguments());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only until onStop, so retry and network events are ignored while the
        // fragment is stopped. Each start also triggers a request if the adapter is still empty.
        mEventBus.register(this);
        requestData();
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);
        super.onStop();
    }

    /**
     * Parse genre list related fragment arguments. Currently it's contain only
     * current selected genre.
     *
     * @param args fragment's arguments
     */
    private void parseArguments(Bundle args) {
        if (args != null) {
            Genre selected = args.getParcelable(State.GENRE_SELECTED);
            if (selected != null) {
                mAdapter.setSelectedGenre(selected);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared grid layout holds a ViewStub, which is replaced here with the genre-specific
        // content.
        View result = inflater.inflate(R.layout.fragment_robo_grid, container, false);

        if (result != null) {
           ViewStub stub = (ViewStub) result.findViewById(R.id.grid_list_content);
           if (stub != null) {
               stub.setLayoutResource(R.layout.view_genre_list);
               stub.inflate();
           }
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFadingEdgeEnabled(true);

        // keep grid hidden and show loading progress
        setGridVisible(false);
        
        // set error empty
        setEmptyText(R.string.vod_genre_list_error_empty);

        // assign reload data click/tap listener
        Button retry = (Button) view.findViewById(R.id.error_retry_button);
        // The button posts to the bus instead of calling requestData, so a retry from here takes
        // the same path as any other retry event.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEventBus.post(new ClickEvent.ErrorRetryClick());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save here actual scroll position and selected genre
        if (getView() != null) {
            // Nothing is saved while there is no view. A later onCreate that receives this bundle
            // then finds no selection and keeps the adapter's default.
            GridView listView = getGridView();
            if (listView != null) {
                outState.putInt(State.SCROLL_TOP, listView.getFirstVisiblePosition());
            }
            outState.putParcelable(State.GENRE_SELECTED, mAdapter.getSelectedGenre());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Kept for loadData, which runs later, when the network answer arrives.
        mRestoredState = savedInstanceState;
    }

    private void loadData(List<Genre> genres) {
        // A null result from the request counts as an internal error, which is shown only when
        // nothing is displayed yet.
        if (genres == null) {
            Log.w(TAG, "No data found!!!");
            // error message
            if (mAdapter.isEmpty()) {
                setEmptyText(getResources().getString(R.string.error_internal));
                setGridVisible(true);
            }
        } else {
            // restore empty text
            setEmptyText(R.string.vod_genre_list_error_empty);

            mAdapter.setData(genres);
            setGridVisible(true);

            GridView listView = getGridView();
            Genre selected = mAdapter.getSelectedGenre();
            if (listView != null) {
                // A restored scroll position takes priority over the selected genre. A saved first
                // row of 12 scrolls to row 12, while a saved 0 leaves the grid at the top and the
                // selected genre is not used. Without restored state, a selected genre at position
                // 5 scrolls to 5, and a negative position is skipped.
                if (mRestoredState != null) {
                    // restore scroll position
                    int scrollTop = mRestoredState.getInt(State.SCROLL_TOP, 0);
                    if (scrollTop > 0) {
                        listView.setSelection(scrollTop);
                    }
                } else if (selected != null) {
                    int position = mAdapter.getPosition(selected);
                    if (position >= 0) {
                        listView.setSelection(position);
                    }
                }
            }

            // Posted after the grid is filled, shown and scrolled, so listeners see the finished
            // list.
            mEventBus.post(new ListFragmentEvent.Loaded());
        }
    }

    private void requestData() {
        // Only an empty adapter triggers a request, so a restart or retry after a successful load
        // just shows the grid.
        if (mAdapter.isEmpty()) {
            // The view check skips hiding the grid when no view exists yet.
            if (getView() != null) {
                // keep grid hidden and show loading progress
                setGridVisible(false);
            }
            executeSpiceRequest(new GenreRequest(), mDataLoadListener);
        } else {
            setGridVisible(true);
        }
    }

    @Override
    public void onListItemClick(GridView listView, View v, int position, long id) {
        // get selected genre by position
        Genre genre = (Genre) getAdapter().getItem(position);
        // The null check skips positions that hold no genre.
        if (genre != null) {
            // post event on click
            mEventBus.post(new GenreListFragmentEvent.Click(genre));
            // save selected genre in adapter
            mAdapter.setSelectedGenre(genre);
        }
    }

    @Override
    public void onEventMainThread(ClickEvent.ErrorRetryClick event) {
        // A retry reloads only when the adapter is empty, as decided by requestData.
        requestData();
    }

    @Override
    public void onEventMainThread(NetworkEvent.NetworkStateChanged event) {
        // Disconnection events are ignored, and a reconnection reloads only if nothing is loaded
        // yet.
        if (event.isConnected()) {
            requestData();
        }
    }

    // constants holder class
    private static final class State {
        /**
         * Bundle keys shared by create, onSaveInstanceState and the restore paths in onCreate and
         * loadData.
         */
        private static final String SCROLL_TOP = "scrollTop";
        private static final String GENRE_SELECTED = "genreSelected";
    }
}
