package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.Genre;

/**
 * Video browser featured tab fragment. Separated from main {@link VideoBrowserFragment}.
 * Currently it's -- empty fragment with just one VideoListFragment as container.
 * So in other words -- it just wraps the featured VideoListFragment.
 *
 * @see VideoBrowserFragment
 */
public class VideoBrowserFeaturedFragment extends VideoBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation: after recreation the child fragment manager restores the
        // existing list, and adding again would duplicate it.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.featured_list_layout, VideoListFragment.Factory.featured(getGenre()))
                    .commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFeaturedTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_browser_featured, container, false);
    }

    private void setFeaturedTitle() {
        Genre genre = getGenre();
        // genre id -100 gets the plain featured title
        if (genre == null || genre.getId() == -100) {
            setTitle(R.string.vod_header_featured);
        } else {
            Spanned html = Html.fromHtml(getString(R.string.vod_header_featured_filtered, genre.getTitle()));
            // The formatted string goes through Html.fromHtml and toString, so markup in it is
            // stripped and only plain text becomes the title.
            setTitle(html.toString());
        }
    }
}
