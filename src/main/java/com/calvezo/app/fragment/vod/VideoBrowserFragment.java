/*
 * Base for the video-on-demand browsing screens. It keeps the current genre, taking it from saved
 * state first and otherwise from the arguments, sets the action bar title from that genre, and can
 * add a search action view. While started it is registered on the default EventBus and handles, on
 * the main thread, clicks from the genre list, list headers and content items. A genre click with
 * a new id calls onGenreChanged so subclasses can reload, and a repeat click calls onGenreClicked.
 * Header clicks and search submissions swap in a featured or search browser on the back stack,
 * while item clicks start the player activity with id extras.
 */
package com.calvezo.app.fragment.vod;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;
import com.calvezo.app.activity.vod.VodPlayerActivity;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.api.model.vod.Series;
import com.calvezo.app.fragment.vod.event.GenreListFragmentEvent;
import com.calvezo.app.fragment.vod.event.GenreListFragmentEventListener;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEventListener;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.FragmentUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public abstract class VideoBrowserFragment extends VideoRoboFragment
        implements GenreListFragmentEventListener.Click,
        VideoListFragmentEventListener.Click,
        VideoListFragmentEventListener.HeaderClick,
        FragmentUtils.FragmentKeyPress {

    /**
     * Keys shared by the fragment arguments bundle and the saved instance state, so either bundle
     * can be parsed the same way.
     */
    public static final class Argument {
        public static final String GENRE = "genre";
        public static final String TERM = "term";
    }

    /**
     * The shared default bus; this fragment is registered on it only between onStart and onStop.
     */
    private final EventBus mEventBus = EventBus.getDefault();
    /**
     * Current genre, which may be null: the title treats null as the generic on-demand title, and
     * the click comparison treats it as id 0.
     */
    private Genre mGenre;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a genre picked by a click after creation, and
        // written out in onSaveInstanceState, survives recreation instead of reverting to the
        // original argument.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
        parseArguments(arguments);
    }

    private void parseArguments(Bundle arguments) {
        if (arguments != null) {
            mGenre = arguments.getParcelable(Argument.GENRE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The options menu is requested only when a subclass allows search;
        // VideoBrowserSearchFragment returns false, so it never gets a nested search item.
        setHasOptionsMenu(isSearchMenuEnabled());
        updateActionBarTitle();
    }

    protected boolean isSearchMenuEnabled() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search item is added only when the host is not a DrawerActivity or its drawer is
        // closed.
        if (!(getActivity() instanceof DrawerActivity) || !((DrawerActivity) getActivity()).isDrawerOpen()) {
            if (isSearchMenuEnabled()) {
                createSearchMenu(menu, inflater);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void createSearchMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        // Kept so that hideSearchQuery and onKeyPress can collapse or expand it later; it stays
        // null if the menu was never built, and both methods then do nothing.
        mSearchMenu = menu.findItem(R.id.menu_item_search);
        if (mSearchMenu != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenu);
            searchView.setSubmitButtonEnabled(false);
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            searchView.setOnQueryTextListener(mOnSearchListener);
            // getString needs an attached fragment, so the hint is skipped otherwise.
            if (isAdded()) {
                searchView.setQueryHint(getString(R.string.buttons_search));
            }
        }
    }

    private MenuItem mSearchMenu;

    private final SearchView.OnQueryTextListener mOnSearchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves typing to the default handling; only a submit starts a
            // search.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            int viewId = getRootViewId(getView());
            // With no container id there is nowhere to put the search browser, so the submission
            // is not consumed and nothing opens.
            if (viewId == View.NO_ID) {
                return false;
            }

            // The action view is collapsed before the search browser replaces this fragment.
            hideSearchQuery();

            Fragment fragment = Factory.search(query);
            // Added to the back stack so that Back returns to this browser.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(viewId, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
            return true;
        }
    };

    private void hideSearchQuery() {
        if (mSearchMenu != null) {
            MenuItemCompat.collapseActionView(mSearchMenu);
        }
    }

    @Override
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        // Only the release of the search key toggles the action view, and true is returned only
        // when a search item exists, so otherwise the key passes on.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (mSearchMenu != null) {
                if (MenuItemCompat.isActionViewExpanded(mSearchMenu)) {
                    MenuItemCompat.collapseActionView(mSearchMenu);
                } else {
                    MenuItemCompat.expandActionView(mSearchMenu);
                }
                return true;
            }
        }
        return false;
    }

    private void updateActionBarTitle() {
        Genre genre = getGenre();
        // the genre with id -100 gets the generic on-demand title
        if (genre == null || genre.getId() == -100) {
            setTitle(R.string.drawer_demand);
        } else {
            setTitle(genre.getTitle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Lists post events only to started browsers; the matching unregister comes before
        // super.onStop.
        mEventBus.register(this);
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the genre, which may have been changed by a click, so onCreate can read it back.
        outState.putParcelable(Argument.GENRE, mGenre);
    }

    public static abstract class Factory {

        public static Fragment genre(Context context) {
            return genre(context, null);
        }

        public static Fragment genre(Context context, Genre genre) {
            return createGenreBrowser(context, genre);
        }

        private static Fragment createGenreBrowser(Context context, Genre genre) {
            Fragment fragment;
            // A null context always yields the mobile browser.
            if (context != null && AndroidUtils.isTabletDevice(context)) {
                fragment = new VideoBrowserTabletFragment();
            } else {
                fragment = new VideoBrowserMobileFragment();
            }

            Bundle args = new Bundle();
            // The genre may be null; parseArguments then leaves mGenre null and the title falls
            // back to the generic one.
            args.putParcelable(Argument.GENRE, genre);
            fragment.setArguments(args);

            return fragment;
        }

        public static Fragment featured(Genre genre) {
            Fragment fragment = new VideoBrowserFeaturedFragment();

            Bundle args = new Bundle();
            args.putParcelable(Argument.GENRE, genre);
            fragment.setArguments(args);

            return fragment;
        }

        public static Fragment search(String term) {
            Fragment fragment = new VideoBrowserSearchFragment();

            Bundle args = new Bundle();
            args.putString(Argument.TERM, term);
            fragment.setArguments(args);

            return fragment;
        }
    }

    protected Genre getGenre() {
        return mGenre;
    }

    protected void onGenreChanged(Genre genre) {
        updateActionBarTitle();
    }

    /**
     * Empty hook; subclasses override it to react to a click on the genre that is already shown.
     */
    protected void onGenreClicked() {

    }

    @Override
    public void onEventMainThread(GenreListFragmentEvent.Click event) {
        final Genre genre = event.getGenre();

        // Null genres compare as id 0. For example, with current id 3, a clicked genre with id 5
        // is stored and passed to onGenreChanged, while a second click on id 3 calls
        // onGenreClicked.
        long genreId = genre != null ? genre.getId() : 0;
        long currentId = mGenre != null ? mGenre.getId() : 0;

        if (genreId != currentId) {
            mGenre = genre;
            onGenreChanged(genre);
        } else {
            onGenreClicked();
        }
    }

    @Override
    public void onEventMainThread(VideoListFragmentEvent.HeaderClick event) {
        // Only headers with the more button enabled open the featured browser.
        if (isClickableHeader(event.getHeader())) {
            int viewId = getRootViewId(getView());
            if (viewId == View.NO_ID) {
                return;
            }

            // This reads the field mGenre directly, not the overridable getGenre().
            Fragment fragment = Factory.featured(mGenre);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(viewId, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private boolean isClickableHeader(Header header) {
        return header != null && header.isMoreButtonEnabled();
    }

    @Override
    public void onEventMainThread(VideoListFragmentEvent.Click event) {
        ContentItem item = event.getContentItem();
        if (item == null) {
            Log.w(TAG, "Cannot open null content item by click.");
            return;
        }

        if (item instanceof Movie) {
            Movie movie = (Movie) item;
            // A movie with a parent id of zero or less plays on its own; a positive parent id
            // marks it as an episode of that series.
            if (movie.getParentId() <= 0) {
                openMovie(movie);
            } else {
                openEpisode(movie);
            }
        } else {
            // Every non-Movie item is treated as a Series.
            openSeries((Series)item);
        }
    }

    private void openSeries(Series series) {
        Intent intent = createPlayerActivityIntent();
        intent.putExtra("seriesId", series.getId());
        // A series opens at its first episode, passed as the movie id.
        intent.putExtra("movieId", series.getFirstEpisode());
        startActivity(intent);
    }

    private void openEpisode(Movie movie) {
        Intent intent = createPlayerActivityIntent();
        intent.putExtra("seriesId", movie.getParentId());
        intent.putExtra("movieId", movie.getId());
        // The flag tells the player that movieId belongs to the series in seriesId.
        intent.putExtra("isEpisode", true);
        startActivity(intent);
    }

    private void openMovie(Movie movie) {
        Intent intent = createPlayerActivityIntent();
        intent.putExtra("movieId", movie.getId());
        startActivity(intent);
    }

    private Intent createPlayerActivityIntent() {
        return new Intent(getActivity(), VodPlayerActivity.class);
    }

    private static final String TAG = Log.makeLogTag(VideoBrowserFragment.class);
}
