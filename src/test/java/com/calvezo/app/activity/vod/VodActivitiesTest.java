/*
 * Robolectric tests of the on-demand screens, built on VodCase, which supplies waitUntil with its
 * Check, and idle. The browser screen is built directly, and its pages are reached through page,
 * which calls FragmentStatePagerAdapter.instantiateItem and so gets the fragment already made for
 * that position. Tests cover the genre grid driving the video list, clicks that open the player
 * screen, the featured screen and back, action-bar search with a genre filter, the player screen's
 * fullscreen, back and subscribe behaviour, and the end of free viewing. Fragment content loads
 * asynchronously, so each test polls with waitUntil before asserting.
 */
package com.calvezo.app.activity.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.fragment.vod.GenreListFragment;
import com.calvezo.app.fragment.vod.VideoBrowserFeaturedFragment;
import com.calvezo.app.fragment.vod.VideoBrowserMobileFragment;
import com.calvezo.app.fragment.vod.VideoBrowserSearchFragment;
import com.calvezo.app.fragment.vod.VideoListFragment;
import com.calvezo.app.fragment.vod.VodCase;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.util.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import host.LiveScreen;

/** The on-demand screens as the drawer and the browser open them. */
@RunWith(RobolectricTestRunner.class)
public class VodActivitiesTest extends VodCase {

    @Test
    public void homeShowsGenresAndVideosAndFollowsTheGenreChosen() throws Exception {
        final VodBrowserActivity activity = Robolectric.buildActivity(VodBrowserActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The home screen opens on page 1, the video list, with the genre grid on page 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.drawer_demand), activity.getTitle().toString());
        final GenreListFragment genres = (GenreListFragment) page(pager, 0);
        waitUntil(new Check() {
            public boolean met() {
                // Both pages are loaded before the click, so the genre change below replaces a
                // list that was already filled.
                return !genres.getAdapter().isEmpty() && !((VideoListFragment) page(pager, 1)).getAdapter().isEmpty();
            }
        });
        genres.onListItemClick(genres.getGridView(), null, 2, 2);
        idle();
        assertEquals("Comedy", activity.getTitle().toString());
        // Choosing a genre keeps the pager on the video page, which reloads for that genre.
        assertEquals(1, pager.getCurrentItem());
        waitUntil(new Check() {
            public boolean met() {
                return !((VideoListFragment) page(pager, 1)).getAdapter().isEmpty();
            }
        });
        assertEquals("Top movies in Comedy",
                ((VideoListFragment) page(pager, 1)).getAdapter().getHeaderById(1).getTitle().toString());
    }

    @Test
    public void aVideoOrASeriesClickedOpensThePlayerScreen() throws Exception {
        final VodBrowserActivity activity = Robolectric.buildActivity(VodBrowserActivity.class).setup().get();
        final VideoListFragment videos = videos(activity);
        // Row 0 is a movie, so only movieId is expected, with 11.
        videos.onListItemClick(videos.getGridView(), null, 0, 0);
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodPlayerActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(11, movie.getIntExtra("movieId", 0));

        // Row 2 is a series, and its intent carries both the series id 20 and the movie id 21 of
        // the episode to play.
        videos.onListItemClick(videos.getGridView(), null, 2, 2);
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(20, series.getIntExtra("seriesId", 0));
        assertEquals(21, series.getIntExtra("movieId", 0));
    }

    @Test
    public void moreOnTheFeaturedHeaderOpensTheFeaturedScreen() throws Exception {
        final VodBrowserActivity activity = Robolectric.buildActivity(VodBrowserActivity.class).setup().get();
        VideoListFragment videos = videos(activity);
        // Header position 0 is the featured header, whose "more" replaces the browser content with
        // the featured screen.
        videos.onHeaderClick(null, null, 0);
        idle();
        Fragment featured = activity.getSupportFragmentManager().findFragmentById(R.id.vod_content);
        assertTrue(featured instanceof VideoBrowserFeaturedFragment);
        assertEquals("Featured", activity.getTitle().toString());
        final VideoListFragment list = (VideoListFragment) featured.getChildFragmentManager()
                .findFragmentById(R.id.featured_list_layout);
        waitUntil(new Check() {
            public boolean met() {
                return !list.getAdapter().isEmpty();
            }
        });
        assertEquals(3, list.getAdapter().getCount());

        // Back pops the featured screen, leaving the mobile browser fragment in the content area
        // again.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vod_content) instanceof VideoBrowserMobileFragment);
    }

    @Test
    public void searchFromTheActionBarListsMatchesAndFiltersByGenre() throws Exception {
        final VodBrowserActivity activity = Robolectric.buildActivity(VodBrowserActivity.class).setup().get();
        // The options menu is rebuilt and drained so the search item and its action view exist
        // before use.
        activity.invalidateOptionsMenu();
        idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_search);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("harbour", true);
        idle();
        final Fragment search = activity.getSupportFragmentManager().findFragmentById(R.id.vod_content);
        assertTrue(search instanceof VideoBrowserSearchFragment);
        waitUntil(new Check() {
            public boolean met() {
                VideoListFragment list = results(search);
                // results can be null until the search fragment has created its child list, hence
                // the null check. The spinner must also be visible before it is used.
                return list != null && !list.getAdapter().isEmpty() && search.getView().findViewById(R.id.genre_spinner).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(2, results(search).getAdapter().getCount());

        Spinner genres = (Spinner) search.getView().findViewById(R.id.genre_spinner);
        // The spinner offers four entries, and the one at position 1 is a genre with no matches
        // for "harbour".
        assertEquals(4, genres.getAdapter().getCount());
        // Calling the listener directly delivers the genre choice at once.
        genres.getOnItemSelectedListener().onItemSelected(genres, null, 1, 1);
        idle();
        // The results fragment is read again after the genre change, and the empty layout is
        // checked on that fragment.
        final VideoListFragment action = results(search);
        waitUntil(new Check() {
            public boolean met() {
                return action.getView() != null
                        && action.getView().findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(activity.getString(R.string.vod_video_list_error_empty),
                ((TextView) action.getView().findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void playerScreenPlaysTheMovieLeavesFullscreenOnBackAndOffersTheSubscription() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodPlayerActivity.class);
        intent.putExtra("movieId", 11);
        final VodPlayerActivity activity = Robolectric.buildActivity(VodPlayerActivity.class, intent).setup().get();
        final VideoPlayerFragment player = (VideoPlayerFragment) FragmentUtils
                .getFilteredFragments(activity.getSupportFragmentManager(), VideoPlayerFragment.class).iterator().next();
        waitUntil(new Check() {
            public boolean met() {
                return player.getDataSource() != null;
            }
        });
        assertEquals("Night Chase", player.getDataSource().getMetadata().getTitle());
        // The stream picked for movie 11 is the low-quality file.
        assertTrue(player.getDataSource().getStream().getUrl().endsWith("/vod/11/low.mp4"));
        assertEquals("Night Chase", activity.getTitle().toString());
        assertEquals("Night Chase", activity.getSupportActionBar().getTitle().toString());

        player.setFullscreen(true);
        idle();
        activity.onBackPressed();
        // With the player in fullscreen, the first back only leaves fullscreen and does not finish
        // the screen.
        assertFalse(player.isFullscreen());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.subscribe_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Once out of fullscreen, back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeViewingOfAMovieEndsWithTheWatchTimeout() throws Exception {
        // Streams are opened before the player starts so the movie can actually reach PLAYING.
        LiveScreen.openStreams();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodPlayerActivity.class);
        intent.putExtra("movieId", 12);
        final VodPlayerActivity activity = Robolectric.buildActivity(VodPlayerActivity.class, intent).setup().get();
        final VideoPlayerFragment player = (VideoPlayerFragment) FragmentUtils
                .getFilteredFragments(activity.getSupportFragmentManager(), VideoPlayerFragment.class).iterator().next();
        LiveScreen.idleUntil(activity, "the movie to play", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getPlaybackState() == PlaybackState.PLAYING;
            }
        });
        // The span passed to LiveScreen.idleFor is meant to outlast the free-viewing limit, after
        // which the player must be idle and showing the expired dialog.
        LiveScreen.idleFor(302000);
        assertEquals(PlaybackState.IDLE, player.getPlaybackState());
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(expired.isShowing());
        assertEquals(activity.getString(R.string.videoplayer_watchtimeout_expired), shadowOf(expired).getTitle().toString());
    }

    private VideoListFragment videos(VodBrowserActivity activity) throws InterruptedException {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        final VideoListFragment videos = (VideoListFragment) page(pager, 1);
        // Waiting for videos here saves each caller from clicking rows that are not loaded yet.
        waitUntil(new Check() {
            public boolean met() {
                return !videos.getAdapter().isEmpty();
            }
        });
        return videos;
    }

    private static VideoListFragment results(Fragment search) {
        // The result list is a child of the search fragment and can be null before that fragment
        // has built it.
        return (VideoListFragment) search.getChildFragmentManager().findFragmentById(R.id.search_list_layout);
    }

    private static Fragment page(ViewPager pager, int position) {
        // instantiateItem returns the fragment already held for that position, so the same page
        // object is checked each time.
        return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
    }
}
