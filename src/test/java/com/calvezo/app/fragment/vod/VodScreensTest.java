/*
 * Shows each VOD fragment in a plain FragmentActivity, waits for its data to load through
 * VodService, and checks adapters, views and the click events the fragments post. Before each test
 * this class registers itself on the default EventBus, and it unregisters after. Its onEvent
 * methods append each click they receive to mEvents in arrival order, so assertions index that
 * list. Two tests cut the network by setting a null active NetworkInfo, then restore it and
 * recover through a connectivity broadcast or the retry button. The page and text helpers read
 * views out of a ViewPager's FragmentStatePagerAdapter.
 */
package com.calvezo.app.fragment.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.fragment.vod.adapter.GenreAdapter;
import com.calvezo.app.fragment.vod.adapter.VideoListAdapter;
import com.calvezo.app.fragment.vod.event.GenreListFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoListFragmentEvent;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The VOD lists and cards as their fragments load them through VodService from the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VodScreensTest extends VodCase {

    private FragmentActivity mHost;
    /**
     * EventBus delivers to these by method name onEvent and by parameter type.
     */
    private final List<Object> mEvents = new ArrayList<Object>();

    public void onEvent(GenreListFragmentEvent.Click event) {
        mEvents.add(event);
    }

    public void onEvent(VideoListFragmentEvent.Click event) {
        mEvents.add(event);
    }

    public void onEvent(VideoListFragmentEvent.HeaderClick event) {
        mEvents.add(event);
    }

    @Before
    public void showHost() {
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void genreListLoadsAndAClickPostsTheGenre() throws Exception {
        final GenreListFragment fragment = GenreListFragment.create();
        show(fragment);
        waitUntil(new Check() {
            public boolean met() {
                return !fragment.getAdapter().isEmpty();
            }
        });
        GenreAdapter adapter = (GenreAdapter) fragment.getAdapter();
        // Four entries: index 0 is the select-all entry with Genre.SELECT_ALL_ID, and the genres
        // follow from index 1.
        assertEquals(4, adapter.getCount());
        assertEquals(Genre.SELECT_ALL_ID, ((Genre) adapter.getItem(0)).getId());
        assertEquals("Action", ((Genre) adapter.getItem(1)).getTitle());

        GridView grid = fragment.getGridView();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Position 2 with id 2 posts the Comedy genre and marks the genre with id 2 as selected.
        grid.performItemClick(null, 2, 2);
        GenreListFragmentEvent.Click click = (GenreListFragmentEvent.Click) mEvents.get(0);
        assertEquals("Comedy", click.getGenre().getTitle());
        assertEquals(2, adapter.getSelectedGenre().getId());
    }

    @Test
    public void genreVideosShowFeaturedFirstAndPageOnScroll() throws Exception {
        final VideoListFragment fragment = VideoListFragment.Factory.genre(null);
        show(fragment);
        waitUntil(new Check() {
            public boolean met() {
                return !fragment.getAdapter().isEmpty();
            }
        });
        VideoListAdapter adapter = fragment.getAdapter();
        // 3 featured, then the first 30 of the 37 movies and series.
        assertEquals(33, adapter.getCount());
        // Header 0 holds the three featured items and offers a more button; header 1 is titled Top
        // movies.
        assertEquals(3, adapter.getCountForHeader(0));
        assertTrue(adapter.getHeaderById(0).isMoreButtonEnabled());
        assertEquals("Top movies", adapter.getHeaderById(1).getTitle().toString());
        // A further idle must not load a page by itself: the count stays 33 until the grid is
        // scrolled.
        idle();
        assertEquals(33, adapter.getCount());

        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) fragment.getGridView();
        // Selecting the last row scrolls to the end and asks for the next page: 33 + 7 = 40 items
        // once the remaining movies and series arrive, all under header 1 (30 + 7 = 37).
        grid.setSelection(grid.getCount() - 1);
        waitUntil(new Check() {
            public boolean met() {
                return fragment.getAdapter().getCount() == 40;
            }
        });
        assertEquals(37, adapter.getCountForHeader(1));

        // The header click comes first, so it is mEvents.get(0) and the item click after it is
        // mEvents.get(1).
        grid.performHeaderClick(null, 0);
        assertTrue(((VideoListFragmentEvent.HeaderClick) mEvents.get(0)).getHeader().isMoreButtonEnabled());
        // Item 0 is the first featured item.
        fragment.onListItemClick(grid, null, 0, 0);
        ContentItem clicked = ((VideoListFragmentEvent.Click) mEvents.get(1)).getContentItem();
        assertEquals("Night Chase", clicked.getTitle());
    }

    @Test
    public void searchListsWhatMatchesTheTerm() throws Exception {
        final VideoListFragment fragment = VideoListFragment.Factory.search("harbour", null);
        show(fragment);
        waitUntil(new Check() {
            public boolean met() {
                return !fragment.getAdapter().isEmpty();
            }
        });
        VideoListAdapter adapter = fragment.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Quiet Harbour", ((ContentItem) adapter.getItem(0)).getTitle());
        assertEquals("Harbour Stories", ((ContentItem) adapter.getItem(1)).getTitle());
        assertNull(adapter.getHeaderById(0));
    }

    @Test
    public void episodePreviewShowsItsCardTheEpisodesAndGoesToTheNext() throws Exception {
        final VideoPreviewFragment fragment = VideoPreviewFragment.Factory.series(20, 21, true);
        show(fragment);
        final ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.pager);
        // The preview opens on page 1, the episode card; page 0 holds the series title and page 2
        // the episode list.
        assertEquals(1, pager.getCurrentItem());
        waitUntil(new Check() {
            public boolean met() {
                // Waits for both the title and the visible episode buttons, as the test reads both
                // below.
                return "Arrival".equals(text(pager, 1, R.id.title_text))
                        && page(pager, 1).findViewById(R.id.buttons_episodes_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("A new boat comes in.", text(pager, 1, R.id.description_text));
        assertEquals("Drama", text(pager, 1, R.id.genre_text));
        assertEquals(mHost.getString(R.string.vod_content_type_movie), text(pager, 1, R.id.type_text));
        View page = page(pager, 1);
        // Previous is off and next is on, matching the first of the two episodes shown on page 2.
        assertFalse(page.findViewById(R.id.previous_button).isEnabled());
        assertTrue(page.findViewById(R.id.next_button).isEnabled());

        // The episodes page marks the episode shown.
        final VideoListFragment episodes = (VideoListFragment) ((FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, 2);
        waitUntil(new Check() {
            public boolean met() {
                return episodes.getAdapter().getCount() == 2;
            }
        });
        GridView list = episodes.getGridView();
        // Only the entry for the episode on the card is activated.
        assertTrue(episodes.getAdapter().getView(0, null, list).isActivated());
        assertFalse(episodes.getAdapter().getView(1, null, list).isActivated());
        assertEquals("Harbour Stories", text(pager, 0, R.id.title_text));

        // Next replaces the card in place: page 1 stays current and its title becomes Storm.
        page.findViewById(R.id.next_button).performClick();
        waitUntil(new Check() {
            public boolean met() {
                return "Storm".equals(text(pager, 1, R.id.title_text));
            }
        });
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aFailedListReloadsWhenTheNetworkComesBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mHost.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the genre request fails, and the empty text shows the init error
        // message.
        shadowOf(cm).setActiveNetworkInfo(null);
        final GenreListFragment fragment = GenreListFragment.create();
        show(fragment);
        final TextView emptyText = (TextView) fragment.getView().findViewById(R.id.empty_text);
        waitUntil(new Check() {
            public boolean met() {
                return mHost.getString(R.string.api_error_init_message).equals(emptyText.getText().toString());
            }
        });
        // Also checks the resolved text of that message.
        assertEquals("The service's data could not be loaded.", emptyText.getText().toString());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.empty_layout).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast makes the fragment reload; once the adapter fills, the empty
        // layout is gone.
        mHost.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(new Check() {
            public boolean met() {
                return !fragment.getAdapter().isEmpty();
            }
        });
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void retryLoadsACardThatFailed() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mHost.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        final VideoInfoFragment fragment = VideoInfoFragment.Factory.movie(11);
        show(fragment);
        waitUntil(new Check() {
            public boolean met() {
                return fragment.isVisibleEmptyView();
            }
        });

        shadowOf(cm).setActiveNetworkInfo(network);
        // Retry is clicked only after the network is back, so the second load can succeed.
        fragment.getView().findViewById(R.id.error_retry_button).performClick();
        waitUntil(new Check() {
            public boolean met() {
                return "Night Chase".equals(((TextView) fragment.getView().findViewById(R.id.title_text)).getText().toString());
            }
        });
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.content_layout).getVisibility());
        assertEquals("Action", ((TextView) fragment.getView().findViewById(R.id.genre_text)).getText().toString());
    }

    private void show(Fragment fragment) {
        // commitNow attaches the fragment at once; idle then runs the work it posted.
        mHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    private static View page(ViewPager pager, int position) {
        // The pager adapter hands back the page fragment it already made.
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
        // A fragment whose view is not created yet gives null here.
        return page.getView();
    }

    private static String text(ViewPager pager, int position, int id) {
        View page = page(pager, position);
        // A missing page or view gives null instead of throwing, so waitUntil checks can poll
        // before the page exists.
        TextView view = page != null ? (TextView) page.findViewById(id) : null;
        return view != null ? view.getText().toString() : null;
    }
}
