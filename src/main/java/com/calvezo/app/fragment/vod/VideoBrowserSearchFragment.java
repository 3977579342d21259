/*
 * Search results screen: an editable term field, a genre spinner filled by a GenreRequest, and a
 * child VideoListFragment for the term and the selected genre. getGenre is overridden to return
 * the spinner selection, so searches and the inherited title use it instead of the base genre. On
 * start with an empty adapter it requests genres and runs a first search at once, and when genres
 * arrive the first one becomes the selection. Submitting a new term or picking another genre
 * replaces the child list.
 */
package com.calvezo.app.fragment.vod;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.GenreRequest;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.fragment.vod.adapter.GenreSpinnerAdapter;
import com.calvezo.view.compat.AdapterView;
import com.calvezo.view.compat.Spinner;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class VideoBrowserSearchFragment extends VideoBrowserFragment {

    private Spinner mGenreSpinner;
    private GenreSpinnerAdapter mAdapter;
    /**
     * Spinner selection; null until genres load or the user picks one, and it is not saved across
     * recreation.
     */
    private Genre mGenreSelected;
    private String mTerm;

    public VideoBrowserSearchFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same precedence as the base class, which separately reads the genre from the same
        // bundle.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
        parseArguments(arguments);

        setVisibleContent(ContentView.LOADING);
        // Built here so the emptiness check in onStart and the spinner in onViewCreated share one
        // adapter.
        mAdapter = new GenreSpinnerAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(getString(R.string.buttons_search));
    }

    @Override
    protected boolean isSearchMenuEnabled() {
        // Disables the options menu, and with it the search item, on this screen.
        return false;
    }

    private void parseArguments(Bundle arguments) {
        if (arguments != null) {
            mTerm = arguments.getString(Argument.TERM);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(mAdapter != null) {
            // An empty adapter means genres have not loaded, on a first start or after a failed
            // load, so the request and a search run again on each start.
            if(mAdapter.isEmpty()) {
                requestData();
            } else {
                setVisibleContent(ContentView.CONTENT);
            }
        }
    }

    private void requestData() {
        executeSpiceRequest(new GenreRequest(), mGenresLoadListener);
        // The first search does not wait for the genres, so it usually runs with a null genre.
        search();
    }

    protected String getTerm() {
        return mTerm;
    }

    @Override
    protected Genre getGenre() {
        return mGenreSelected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_browser_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText edittext = (EditText)view.findViewById(R.id.search_term);
        edittext.setText(getTerm());
        edittext.setOnEditorActionListener(mActionListener);

        mGenreSpinner = (Spinner)view.findViewById(R.id.genre_spinner);
        mGenreSpinner.setAdapter(mAdapter);
        mGenreSpinner.setOnItemSelectedListener(mGenreSelectedListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(Argument.TERM, mTerm);
    }

    private void search() {
        Fragment fragment = VideoListFragment.Factory.search(getTerm(), getGenre());

        // Replacing into the same container swaps out the previous results.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.search_list_layout, fragment)
                .commit();
    }

    private final RequestListener<Genre.List> mGenresLoadListener = new RequestListener<Genre.List>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The spinner can be null if the view is gone. On failure it is hidden, but the term
            // results stay visible.
            if (mGenreSpinner != null) {
                mGenreSpinner.setVisibility(View.GONE);
            }
            setVisibleContent(ContentView.CONTENT);
        }

        @Override
        public void onRequestSuccess(Genre.List genres) {
            mAdapter.setData(genres);
            if (!mAdapter.isEmpty()) {
                // The first genre is chosen without searching here; when the spinner then reports
                // position 0, the listener sees the same instance and does not search again.
                mGenreSelected = (Genre) mAdapter.getItem(0);
            }
            if (mGenreSpinner != null) {
                mGenreSpinner.setVisibility(View.VISIBLE);
            }
            setVisibleContent(ContentView.CONTENT);
        }
    };

    private final AdapterView.OnItemSelectedListener mGenreSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Genre genre = (Genre) mAdapter.getItem(position);
            // Compared by identity, so only picking a different item reruns the search.
            if (genre != null && genre != mGenreSelected) {
                mGenreSelected = genre;
                search();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private final TextView.OnEditorActionListener mActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Besides the search action, 0 is accepted, the action id sent for an enter key that
            // carries no IME action.
            if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == 0 ) {

                String term = "";
                CharSequence text = view.getText();
                if (text != null) {
                    term = text.toString();
                }

                // An empty or unchanged term still consumes the action but does not search; for
                // example, submitting "news" again right after searching "news" does nothing.
                if (!TextUtils.isEmpty(term) && !term.equals(mTerm)) {
                    mTerm = term;

                    hideKeyboard(view);
                    search();
                }
                return true;
            }
            return false;
        }

        private void hideKeyboard(TextView view) {
            if (view == null) return;

            FragmentActivity activity = getActivity();
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard of the window that holds the field.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    };
}
