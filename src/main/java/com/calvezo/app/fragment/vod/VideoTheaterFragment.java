/*
 * Hosts a video player and a preview panel as child fragments, and a phone or tablet subclass
 * decides which view is hidden in fullscreen. A Loaded event from the default EventBus gives the
 * current movie id and Movie. When the id changes, the code labels the movie's streams by quality
 * and opens them in the player. Overlay events from the player toggle fullscreen, which covers
 * window flags, action bar, info layout and drawer lock. They also store the chosen quality, and a
 * watch-timeout event shows a dialog leading to subscriptions or login. Bus and player listeners
 * are attached only between onStart and onStop.
 */
package com.calvezo.app.fragment.vod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.api.model.vod.Stream;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEventListener;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Metadata;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

import java.util.Collection;

/**
 * A subclass must assign mInfoLayout in onViewCreated, because onFullscreenChanged sets its
 * visibility without a null check.
 */
public abstract class VideoTheaterFragment extends VideoRoboFragment implements VideoInfoFragmentEventListener.Loaded,
        WatchTimeoutControllerEventListener.TimeoutExpired, OverlayControllerEventListener.FullscreenChanged,
        OverlayControllerEventListener.QualityChanged {
    public static final String TAG = Log.makeLogTag(VideoTheaterFragment.class);

    /**
     * Bundle arguments keys.
     */
    public static class Argument {
        /**
         * Movie id parameter key.
         */
        public static final String MOVIE_ID = "movieId";

        /**
         * Series id parameter key.
         */
        public static final String SERIES_ID = "seriesId";

        /**
         * Flag for episode (not whole series) parameter key.
         */
        public static final String IS_EPISODE = "isEpisode";
    }

    /**
     * Holds the id from the arguments or from the last Loaded event, and 0 when neither has one;
     * subclasses read it through getMovieId.
     */
    private int mMovieId;
    /**
     * Last Movie delivered by a Loaded event, null until the first one arrives; its id decides
     * whether a new event restarts playback.
     */
    private Movie mMovie;

    protected View mInfoLayout;
    /**
     * Set when the children are added; after re-creation it stays null until getPlayer finds the
     * restored child by container id.
     */
    private VideoPlayerFragment mPlayerFragment;

    /**
     * Taken in onActivityCreated; the cast throws if the host is not an ActionBarActivity.
     */
    private ActionBar mActionBar;

    private final EventBus mEventBus = EventBus.getDefault();

    /**
     * Creates correct instance of this fragment depends on device size.
     *
     * @param context current context
     * @param args    arguments
     * @return correct {@code VideoTheaterFragment} for current device
     */
    public static VideoTheaterFragment create(Context context, Bundle args) {
        VideoTheaterFragment fragment;
        // A null context falls through to the phone variant.
        if (context != null && AndroidUtils.isTabletDevice(context)) {
            fragment = new VideoTheaterTabletFragment();
        } else {
            fragment = new VideoTheaterMobileFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragments are added here rather than in onCreateView, so they are set up once.
        // When the fragment is re-created, the restored children are kept instead.
        if (savedInstanceState == null) {
            setupNestedFragments(getArguments());
        } else if (getArguments() != null) {
            // On re-creation only the id is read back; the player reference is recovered lazily by
            // getPlayer.
            mMovieId = getArguments().getInt(Argument.MOVIE_ID, 0);
        }
    }

    private void setupNestedFragments(final Bundle args) {
        // Without arguments no children are added, so getPlayer returns null and every
        // player-dependent step is skipped.
        if (args == null) {
            Log.e(TAG, "You need set bundle arguments for this fragment");
            return;
        }

        final int seriesId = args.getInt(Argument.SERIES_ID, 0);
        final int movieId = args.getInt(Argument.MOVIE_ID, 0);
        mMovieId = movieId;
        final boolean isEpisode = args.getBoolean(Argument.IS_EPISODE, false);
        final VideoPreviewFragment previewFragment;
        // Example: seriesId 0 and movieId 7 give a movie preview, and seriesId 3, movieId 7 give
        // series(3, 7, isEpisode); seriesId 0 with movieId 0 logs and adds neither child.
        if (seriesId == 0 && movieId > 0) {
            previewFragment = VideoPreviewFragment.Factory.movie(movieId);
        } else if (seriesId > 0) {
            previewFragment = VideoPreviewFragment.Factory.series(seriesId, movieId, isEpisode);
        } else {
            Log.e(TAG, "Cannot find series id.");
            return;
        }

        // Both children go in one transaction; the player's container id is what getPlayer later
        // uses to find it again.
        mPlayerFragment = new VideoPlayerFragment();
        getChildFragmentManager().beginTransaction()
                .add(R.id.player_layout, mPlayerFragment)
                .add(R.id.preview_layout, previewFragment)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_theater, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration mirrors onStop, which removes the player listener and unregisters before
        // calling super.
        mEventBus.register(this);
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.addListener(this);
        }
    }

    @Override
    public void onStop() {
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            player.removeListener(this);
        }
        mEventBus.unregister(this);
        super.onStop();
    }

    protected void onMovieLoaded(final Movie movie) {
        setActionBarTitle(movie);
        playMovie(movie);
    }

    protected int getMovieId() {
        return mMovieId;
    }

    private void playMovie(Movie movie) {
        // Returns before touching the player when the movie has no streams.
        Collection<Stream> streams = movie.getStreams();
        if (streams == null || streams.isEmpty()) {
            Log.w(TAG, "Cannot find video streams.");
            return;
        }
        // Each non-null stream is renamed with a localized quality label before the data source is
        // built from the same collection.
        for (Stream stream : streams) {
            if (stream != null) {
                stream.setName(createQualityName(stream));
            }
        }
        final Metadata metadata = new Metadata.Builder()
                .setTitle(movie.getTitle())
                .setDescription(movie.getDescription())
                .setGenre(movie.getGenresAsCommaString())
                .setArtUrl(movie.getPreviewLogoAsString())
                .build();
        // The active stream comes from the static quality last stored by the QualityChanged
        // handler, so a user's choice carries over to later movies.
        DataSourceBuilder builder = new DataSourceBuilder(streams);
        builder.setMetadata(metadata);
        builder.setActiveStream(Stream.getCurrentStreamQuality());
        VideoPlayerFragment player = getPlayer();
        if (player != null) {
            try {
                // An IllegalArgumentException from build() is logged instead of crashing, and the
                // player is left without a new source.
                player.open(builder.build());
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Cannot find any valid video streams.", e);
            }
        }
    }

    private String createQualityName(Stream stream) {
        // LOW maps to the SD labels and every other quality to HD; the free flag picks the free
        // variant, so a non-LOW free stream gets quality_hd_free.
        if (stream.getQuality() == com.calvezo.player.source.Stream.StreamQuality.LOW) {
            return stream.isFree() ? getString(R.string.quality_sd_free) : getString(R.string.quality_sd);
        } else {
            return stream.isFree() ? getString(R.string.quality_hd_free) : getString(R.string.quality_hd);
        }
    }

    protected VideoPlayerFragment getPlayer() {
        // Looks the player up only while the field is null, so after re-creation the restored
        // child is found once and then cached.
        if (mPlayerFragment == null) {
            Fragment restored = getChildFragmentManager().findFragmentById(R.id.player_layout);
            if (restored instanceof VideoPlayerFragment) {
                mPlayerFragment = (VideoPlayerFragment) restored;
            }
        }
        return mPlayerFragment;
    }

    private void setActionBarTitle(final Movie movie) {
        // Needs the fragment to be attached, since getActivity is used without a null check.
        getActivity().setTitle(movie.getTitle());
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.Loaded event) {
        final ContentItem item = event.getContentItem();
        // Only Movie items are used; any other content item is ignored and leaves the state
        // unchanged.
        if (item != null && item instanceof Movie) {
            int movieId = item.getId();
            // Example: with mMovie null the current id is 0, so an event for 42 plays it; a second
            // event for 42 only replaces mMovie, and an event for 43 plays again.
            int currentMovieId = mMovie != null ? mMovie.getId() : 0;
            mMovieId = movieId;
            mMovie = (Movie) item;
            if (movieId != currentMovieId) {
                onMovieLoaded(mMovie);
            }
        }
    }

    @Override
    public final void onEventMainThread(OverlayControllerEvent.FullscreenChanged event) {
        // Final, so subclasses add behaviour by overriding onFullscreenChanged instead.
        onFullscreenChanged(event.isFullscreen());
    }

    protected void onFullscreenChanged(boolean fullscreen) {
        int visibility = fullscreen ? View.GONE : View.VISIBLE;
        setWindowFullscreenMode(fullscreen);
        setActionBarVisibility(!fullscreen);
        // The info layout is hidden with GONE, so in fullscreen it takes no space.
        mInfoLayout.setVisibility(visibility);
        // The drawer is locked only when the host is a DrawerActivity; other hosts skip this.
        lockDrawer(fullscreen);
    }

    private void lockDrawer(boolean fullscreen) {
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).lockDrawer(fullscreen);
        }
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.QualityChanged event) {
        // Stored statically so the next playMovie picks this quality as the active stream.
        Stream.setCurrentStreamQuality(event.getQuality());
    }

    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event) {
        showWatchTimeoutDialog();
    }

    private void showWatchTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.videoplayer_watchtimeout_expired);
        // The dialog cannot be dismissed except through its buttons.
        builder.setCancelable(false);
        // The message depends on the login state when the dialog opens, while the OK handler
        // checks the state again at click time.
        if (API.getInstance().isLoggedIn()) {
            builder.setMessage(R.string.subscriptions_video_ads_subscribe);
        } else {
            builder.setMessage(R.string.subscriptions_login);
        }
        builder.setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (API.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getActivity(), SubscriptionsActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        builder.setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void setActionBarVisibility(boolean visibility) {
        // Null when the host has no support action bar, and then visibility is left unchanged.
        if (mActionBar != null) {
            if (visibility) {
                mActionBar.show();
            } else {
                mActionBar.hide();
            }
        }
    }

    private void setWindowFullscreenMode(boolean fullscreen) {
        final Window window = getActivity().getWindow();
        if (window != null) {
            if (fullscreen) {
                // Each branch sets one flag and clears its opposite, so the two never remain set
                // together.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Requests a new layout so the content adapts to the changed window flags.
            View rootView = getActivity().findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.requestLayout();
            }
        }
    }

    /**
     * Returns true when the back press was used to leave fullscreen, and false so the caller
     * handles it normally otherwise.
     */
    public boolean onBackPressed() {
        VideoPlayerFragment player = getPlayer();
        if (player != null && player.isFullscreen()) {
            player.setFullscreen(false);
            return true;
        }
        return false;
    }

}
