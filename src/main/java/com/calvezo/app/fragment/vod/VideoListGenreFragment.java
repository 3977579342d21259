/*
 * Loads a genre page as two categories: up to four featured items under a featured header, then
 * the genre's top movies under a second header. Without a genre, or with the id -100, plain titles
 * are used; otherwise the titles are formatted with the genre title and parsed as HTML.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.text.Html;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.FeaturedRequest;
import com.calvezo.app.api.contoller.vod.SearchRequest;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Header;

public class VideoListGenreFragment extends VideoListFragment {
    /**
     * Item limit passed to the featured request.
     */
    private static final int FEATURED_MAX_ITEMS = 4;

    @Override
    protected void requestDataFromBundle(RequestHandler requestHandler, Bundle arguments) {
        final Genre genre = arguments.getParcelable(Argument.GENRE);

        CharSequence featuredHeaderTitle;
        CharSequence moviesHeaderTitle;
        if (genre == null || genre.getId() == -100) {
            featuredHeaderTitle = getString(R.string.vod_header_featured);
            moviesHeaderTitle = getString(R.string.vod_header_top_movies);
        } else {
            featuredHeaderTitle = Html.fromHtml(getString(R.string.vod_header_featured_filtered, genre.getTitle()));
            moviesHeaderTitle = Html.fromHtml(getString(R.string.vod_header_top_movies_filtered, genre.getTitle()));
        }

        // Both requests go into one handler, so the grid appears only after both have answered.
        requestHandler
            .setFeaturedRequest(new FeaturedRequest(genre, FEATURED_MAX_ITEMS), new Header(featuredHeaderTitle, true))
            .setRequest(new SearchRequest(genre, true), new Header(moviesHeaderTitle))
            .submit();
    }
}
