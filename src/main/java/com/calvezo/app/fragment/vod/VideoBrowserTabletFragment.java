/*
 * Tablet layout of the browser: a genre list and a video list shown together as child fragments,
 * both created for the initial genre. A genre change replaces only the video list.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.Genre;

public class VideoBrowserTabletFragment extends VideoBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVisibleContent(ContentView.LOADING);
        // When restoring, the child fragment manager brings back both children itself, so adding
        // them again would create duplicates.
        if (savedInstanceState == null) {
            setupNestedFragments();
        }
    }

    private void setupNestedFragments() {
        getChildFragmentManager().beginTransaction()
                .add(R.id.genres_layout, GenreListFragment.create(getGenre()))
                .add(R.id.videos_layout, VideoListFragment.Factory.genre(getGenre()))
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_browser_tablet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Content is shown as soon as the view exists; each child list handles its own data.
        setVisibleContent(ContentView.CONTENT);
    }

    @Override
    protected void onGenreChanged(Genre genre) {
        super.onGenreChanged(genre);

        Fragment fragment = VideoListFragment.Factory.genre(genre);

        // Only the video container is replaced, so the genre list and its state stay.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.videos_layout, fragment)
                .commit();
    }
}
