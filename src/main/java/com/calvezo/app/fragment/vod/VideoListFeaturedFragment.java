/*
 * Lists featured videos, optionally filtered by a genre passed as a Parcelable, under a header
 * whose title comes from string resources.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.text.Html;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.FeaturedRequest;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;

public class VideoListFeaturedFragment extends VideoListFragment {

    @Override
    protected void requestDataFromBundle(VideoListFragment.RequestHandler handler, Bundle arguments) {

        final Genre genre = arguments.getParcelable("genre");
        final CharSequence title;
        // A missing genre, or one with id -100, gets the plain featured title; any other genre's
        // title is formatted into the filtered string and parsed as HTML. The genre, even null, is
        // still passed to FeaturedRequest.
        if (genre != null && genre.getId() != -100) {
            title = Html.fromHtml(getString(R.string.vod_header_featured_filtered,
                    genre.getTitle()));
        } else {
            title = getString(R.string.vod_header_featured);
        }
        handler
                .setRequest(new FeaturedRequest(genre), new Header(title))
                .submit();
    }
}
