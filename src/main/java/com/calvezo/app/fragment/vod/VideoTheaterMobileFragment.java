/*
 * Phone variant that ties player fullscreen to device orientation and falls back to loading the
 * movie itself. The orientation handler runs only between onResume and onPause, and each resume
 * syncs fullscreen with the current orientation. Entering fullscreen locks the activity to sensor
 * landscape, and leaving it locks portrait. One second after start, if no VideoInfoFragment
 * exists, the fragment requests the movie and posts the result as the Loaded event the base class
 * handles.
 */
package com.calvezo.app.fragment.vod;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.MovieRequest;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.util.FullscreenOrientationHandler;
import com.calvezo.util.FragmentUtils;
import com.calvezo.util.Log;
import com.calvezo.view.AspectRatioFrameLayout;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

public class VideoTheaterMobileFragment extends VideoTheaterFragment
        implements FullscreenOrientationHandler.OnFullscreenOrientationChangedListener {

    /**
     * The player container, switched along with the player by onFullscreenChanged.
     */
    private AspectRatioFrameLayout mPlayerLayout;

    private FullscreenOrientationHandler mOrientationHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created per onCreate and reports orientation changes to
        // onFullscreenOrientationChanged.
        mOrientationHandler = new FullscreenOrientationHandler(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the preview container is hidden in fullscreen on phones.
        mInfoLayout = view.findViewById(R.id.preview_layout);
        mPlayerLayout = (AspectRatioFrameLayout) view.findViewById(R.id.player_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view != null) {
            // After 1000 ms the check runs only if the fragment is still resumed and visible, so a
            // paused or hidden fragment does not send a request.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed() && isVisible()) {
                        if (FragmentUtils.getFilteredFragments(getFragmentManager(), VideoInfoFragment.class).isEmpty()) {
                            requestMovie();
                        }
                    }
                }
            }, 1000);
        }
    }

    private void requestMovie() {
        final int movieId = getMovieId();
        Log.w(TAG, "Video info fragment not found, try load movie: " + movieId);
        // Uses the id from the arguments or from the last Loaded event, which may be 0.
        executeSpiceRequest(new MovieRequest(movieId), mRequestListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mOrientationHandler.enable();
        // Syncs the player with the orientation at resume time, because changes while paused are
        // not reported.
        setPlayerFullscreen(mOrientationHandler.isFullscreenOrientation());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disabled while paused so orientation changes do not toggle the player.
        mOrientationHandler.disable();
    }

    @Override
    protected void onFullscreenChanged(boolean fullscreen) {
        super.onFullscreenChanged(fullscreen);
        // The orientation lock is applied after the base class has updated the window, action bar
        // and info layout.
        setOrientationLock(fullscreen);
        mPlayerLayout.setFullscreen(fullscreen);
    }

    private void setOrientationLock(boolean fullscreen) {
        getActivity().setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onFullscreenOrientationChanged(boolean fullscreen) {
        setPlayerFullscreen(fullscreen);
    }

    private void setPlayerFullscreen(boolean fullscreen) {
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.setFullscreen(fullscreen);
        }
    }

    private final RequestListener<ContentItem> mRequestListener = new RequestListener<ContentItem>() {
        @Override
        public void onRequestSuccess(ContentItem contentItem) {
            // Posted on the default bus; the base handler receives it only while registered
            // between onStart and onStop.
            EventBus.getDefault().post(new VideoInfoFragmentEvent.Loaded(contentItem));
        }

        @Override
        public void onRequestFailure(SpiceException exception) {
            // Network and no-network failures show the init message, and any other failure shows
            // the internal error.
            int messageId = exception instanceof NetworkException || exception instanceof NoNetworkException ?
                    R.string.api_error_init_message : R.string.error_internal;
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
            VideoPlayerFragment player = getPlayer();
            // Leaves fullscreen when loading fails, so the failure is shown in the normal layout.
            if (player != null && player.isFullscreen()) {
                player.setFullscreen(false);
            }
        }
    };

}
