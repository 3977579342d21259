/*
 * Lists search results for the term in the arguments, optionally limited to a genre. It uses a
 * single base request with no header and no featured category.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

import com.calvezo.app.api.contoller.vod.SearchRequest;
import com.calvezo.app.api.model.vod.Genre;

public class VideoListSearchFragment extends VideoListFragment {
    @Override
    protected void requestDataFromBundle(RequestHandler requestHandler, Bundle arguments) {
        final String term = arguments.getString(Argument.TERM);
        final Genre genre = arguments.getParcelable(Argument.GENRE);

        requestHandler
            .setRequest(new SearchRequest(genre, term))
            .submit();
    }
}
