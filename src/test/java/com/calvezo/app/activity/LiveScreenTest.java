/*
 * Checks the live screen's layout and channel list, search filtering, channel stepping with media
 * keys, fullscreen toggling, context menus, deep links, the exit question and two preferences,
 * each test starting from startLive. tapPreference takes the screen through a round trip to
 * PreferencesActivity, so a changed setting applies when the live screen resumes. contextMenu and
 * choose drive a row's long-press menu, and doubleTap sends a timed touch sequence to the player
 * view.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.preferences.PreferencesActivity;
import com.calvezo.app.activity.helper.VideoHelper;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import host.LiveScreen;

/** The live screen from the launcher, on the backend stand-in. */
public class LiveScreenTest extends LiveCase {

    @Test
    public void startsOnTheLiveScreenWithTheGroupsAndChannelsAndPlaysTheDefaultChannel() throws Exception {
        // The package's launch intent starts the screen the way the launcher would.
        startLive(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Loading has finished: the loading layer is gone and the action bar shows.
        assertEquals(View.GONE, mActivity.findViewById(R.id.activity_main_loading).getVisibility());
        assertTrue(mActivity.getSupportActionBar().isShowing());
        ChannelsAdapter adapter = (ChannelsAdapter) channelList().getExpandableListAdapter();
        List<String> groups = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            groups.add(adapter.getGroup(i).getTitle());
        }
        // The groups come in this order, so index 3 is Kids, the group the other tests index into.
        assertEquals(Arrays.asList("Featured", "News", "Sport", "Kids"), groups);
        assertEquals("Sport One", title(channelRow(0, 1)));
        assertEquals("Movie Library", title(channelRow(3, 1)));
        // The channel stored in the settings as the one to play is expected to start without any
        // tap.
        waitUntilPlaying(API.getInstance().getSetting().getChannelPlay());
    }

    @Test
    public void channelListOpensTheFeaturedGroupFiltersAndSteps() throws Exception {
        startLive();
        // At start only the first group, Featured, is checked as open.
        assertTrue(channelList().isGroupExpanded(0));
        final ChannelsAdapter adapter = mActivity.getChannelHelper().getAdapter();

        MenuItem search = shadowOf(mActivity).getOptionsMenu().findItem(R.id.menu_item_search);
        // The action view is expanded and the query set without submitting, so the list filters as
        // typed text would.
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("kids!", false);
        // Filtering finishes asynchronously, so the group count is polled.
        waitUntil("the filter", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getGroupCount() == 1;
            }
        });
        assertEquals("Kids", adapter.getGroup(0).getTitle());
        // The filtered group keeps both of its channels, Kids Club and Movie Library.
        assertEquals(Arrays.asList("Kids Club", "Movie Library"), Arrays.asList(title(channelRow(0, 0)), title(channelRow(0, 1))));
        // Collapsing the search drops the filter, so the count returns to all four groups.
        MenuItemCompat.collapseActionView(search);
        waitUntil("the whole list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getGroupCount() == 4;
            }
        });

        tapChannel(3, 0);
        // From channel 3, media next is expected to play channel 5, and media previous to go back
        // to 3.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        waitUntilPlaying(5);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        waitUntilPlaying(3);
    }

    @Test
    public void searchThenBackOpensEveryGroupAgain() throws Exception {
        startLive();
        final ChannelsAdapter adapter = mActivity.getChannelHelper().getAdapter();
        MenuItem search = shadowOf(mActivity).getOptionsMenu().findItem(R.id.menu_item_search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("Sport", false);
        waitUntil("the filter", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any count below four shows that the filter took effect.
                return adapter.getGroupCount() < 4;
            }
        });
        // Back while the search is open closes the search instead of asking to exit.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil("the whole list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getGroupCount() == 4;
            }
        });
        for (int i = 0; i < 4; i++) {
            assertTrue("group " + i + " open, as the setting expand_groups says", channelList().isGroupExpanded(i));
        }
    }

    @Test
    public void playsAChannelBesideTheListAndTogglesFullscreen() throws Exception {
        startLive();
        tapChannel(3, 0);
        // With no quality change, the low-quality URL is played.
        assertEquals("http://127.0.0.1:18080/streams/kidsclub/low.m3u8?quality=low",
                mActivity.getVideoHelper().getPlayedUrl().toString());
        assertEquals(VideoHelper.STATE_VISIBLE, mActivity.getVideoHelper().getState());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.channels_list_layout).getVisibility());

        // A double tap on the player goes fullscreen and hides the list and the action bar. A
        // second double tap returns, and playback continues throughout.
        doubleTap(mActivity.getVideoHelper().getPlayer());
        assertEquals(VideoHelper.STATE_FULLSCREEN, mActivity.getVideoHelper().getState());
        assertEquals(View.GONE, mActivity.findViewById(R.id.channels_list_layout).getVisibility());
        assertFalse(mActivity.getSupportActionBar().isShowing());
        doubleTap(mActivity.getVideoHelper().getPlayer());
        assertEquals(VideoHelper.STATE_VISIBLE, mActivity.getVideoHelper().getState());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.channels_list_layout).getVisibility());
        assertTrue(mActivity.getVideoHelper().isPlaying());
    }

    @Test
    public void channelContextMenuPlaysAndOpensTheGuide() throws Exception {
        startLive();
        // Row 1 of group 3, Movie Library, has a single item in its context menu.
        AlertDialog menu = contextMenu(channelRow(3, 1));
        assertEquals("a channel without a guide offers only play", 1, menu.getListView().getCount());
        menu.dismiss();

        // Item 0 of a row's context menu plays that channel.
        choose(contextMenu(channelRow(3, 0)), 0);
        waitUntilPlaying(3);

        AlertDialog guideMenu = contextMenu(channelRow(1, 0));
        assertEquals(2, guideMenu.getListView().getCount());
        // For a channel with a guide, item 1 opens TvGuideActivity with that channel's id.
        choose(guideMenu, 1);
        Intent guide = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TvGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(1, guide.getIntExtra("channel_id", 0));
    }

    @Test
    public void deepLinksPlayAChannelOrOpenItsGuide() throws Exception {
        // close from LiveCase runs between the two starts, so each deep link gets its own launch.
        startLive(new Intent(Intent.ACTION_VIEW, Uri.parse("calvezo://channel/3")));
        waitUntilPlaying(3);
        close();

        // The guide deep link opens TvGuideActivity with the id from the URI and open_action set.
        startLive(new Intent(Intent.ACTION_VIEW, Uri.parse("calvezo://tvguide/2")));
        Intent guide = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TvGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(2, guide.getIntExtra("channel_id", 0));
        assertTrue(guide.getBooleanExtra("open_action", false));
    }

    @Test
    public void backAsksAndLeaves() throws Exception {
        startLive();
        // Back outside search asks with the exit message, and the negative button keeps the screen
        // open.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.dialog_exit_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(mActivity.isFinishing());

        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button finishes the activity, releases the channel adapter and logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mActivity.isFinishing());
        assertNull("the channel list is let go", mActivity.getChannelHelper().getAdapter());
        assertFalse(API.getInstance().isLoggedIn());
    }

    @Test
    public void wifiCheckerTurnedOffLetsAChannelPlayWithoutWifi() throws Exception {
        startLive();
        // The tap toggles the setting, here turning the Wi-Fi checker off.
        tapPreference("appWifiChecker");
        LiveScreen.setWifi(false);
        tapChannel(3, 0);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // No alert at all, or one that is not showing, both count as no connection dialog.
        assertTrue("no connection dialog", latest == null || !latest.isShowing());
    }

    @Test
    public void onlyTheChannelListTurnedOnAndOffAgainTakesEffectBackOnTheLiveScreen() throws Exception {
        startLive();
        // The first tap turns only-channel-list on: a tapped channel plays fullscreen, and back
        // then leaves just the list.
        tapPreference("appOnlyChannelList");
        tapChannel(3, 0);
        assertEquals(VideoHelper.STATE_FULLSCREEN, mActivity.getVideoHelper().getState());
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("the list alone", View.GONE, mActivity.findViewById(R.id.video_holder).getVisibility());

        // A second tap turns it off again, so after the round trip a channel plays beside the
        // list.
        tapPreference("appOnlyChannelList");
        tapChannel(1, 0);
        assertEquals(VideoHelper.STATE_VISIBLE, mActivity.getVideoHelper().getState());
        assertEquals("the player beside the list", View.VISIBLE, mActivity.findViewById(R.id.video_holder).getVisibility());
    }

    /**
     * Leaves the live screen for the preferences, taps the preference there and comes back.
     */
    private void tapPreference(String key) throws Exception {
        // The live screen is paused and stopped, as when the user leaves it for the preferences.
        mController.pause().stop();
        // setup takes PreferencesActivity through create, start and resume, so its fragment and
        // list exist.
        ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class).setup();
        idle();
        // The preference fragment is looked up in android.R.id.content.
        PreferenceFragment preferences = (PreferenceFragment)
                screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = preferences.findPreference(key);
        ListView list = preferences.getListView();
        // The row is found by comparing each adapter item with the preference object itself.
        int position = 0;
        while (list.getAdapter().getItem(position) != preference) {
            position++;
        }
        // A click on that row, with the position also used as id, acts like the user's tap on the
        // preference.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The preferences screen is torn down before restart and resume, so the live screen is
        // back in front when the assertions run.
        screen.pause().stop().destroy();
        mController.restart().resume();
        idle();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.channels_list_item_title)).getText().toString();
    }

    /**
     * Long-presses the row; returns the context menu's dialog.
     */
    private AlertDialog contextMenu(View row) {
        assertTrue(row.performLongClick());
        // Long-pressing a row is expected to show the context menu as an AlertDialog, which is
        // then the latest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(AlertDialog menu, int item) {
        ListView items = menu.getListView();
        // Clicking the item's own view, with the position as both position and id, selects the
        // item as a tap would.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    /**
     * Two taps on the view, 150 ms apart, as a finger gives them.
     */
    private void doubleTap(View view) throws Exception {
        // All four events use the uptime clock. Each tap's down and up are 50 ms apart, and the
        // second down comes 100 ms after the first up, aimed at the centre of the view.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 200, MotionEvent.ACTION_UP, x, y, 0));
        // waitUntil then polls until 300 ms of wall-clock time have passed, giving work the taps
        // scheduled time to run before the caller's checks.
        final long end = System.currentTimeMillis() + 300;
        waitUntil("the taps", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }
}
