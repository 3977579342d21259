/*
 * Lists the episodes of one series: a positive seriesId argument submits an EpisodesRequest, and
 * movieIdSelected marks that movie in the adapter.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

import com.calvezo.app.api.contoller.vod.EpisodesRequest;
import com.calvezo.app.fragment.vod.adapter.VideoListAdapter;

public class VideoListEpisodesFragment extends VideoListFragment {

    @Override
    protected void requestDataFromBundle(VideoListFragment.RequestHandler handler, Bundle arguments) {
        // A missing or non-positive seriesId submits nothing, but the selection step below still
        // runs.
        final int seriesId = arguments.getInt("seriesId", 0);
        if (seriesId > 0) {
            handler.setRequest(new EpisodesRequest(seriesId)).submit();
        }

        // With no adapter yet, or a movieIdSelected of 0 or less, no selection is set.
        final VideoListAdapter adapter  = getAdapter();
        if (adapter != null) {
            final int movieId = arguments.getInt("movieIdSelected", 0);
            if (movieId > 0) {
                adapter.setSelectedMovie(movieId);
            }
        }
    }
}
