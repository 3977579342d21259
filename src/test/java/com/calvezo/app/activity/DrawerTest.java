package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.preferences.PreferencesActivity;
import com.calvezo.app.activity.vod.VodBrowserActivity;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import host.LiveScreen;

/** The drawer opens each destination, and Live TV from another screen; leaving from another top screen goes through ExitActivity. */
public class DrawerTest extends LiveCase {

    @Test
    public void drawerOpensEachDestination() throws Exception {
        startLive();
        // Choosing the screen already shown starts nothing.
        assertNull("the live screen is already open", choose(mActivity, "Live TV"));
        assertStarted(LoginActivity.class, choose(mActivity, "Login"));
        Intent demand = choose(mActivity, "On demand");
        assertStarted(VodBrowserActivity.class, demand);
        // The on-demand screen loads its lists through the VodService the host binds.
        final GridView list = (GridView) Robolectric.buildActivity(VodBrowserActivity.class, demand).setup().get()
                .findViewById(android.R.id.list);
        // The lists load asynchronously through the bound service, so wait until the grid has
        // rows.
        LiveScreen.idleUntil(mActivity, "the on-demand lists", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        Intent subscriptions = choose(mActivity, "Subscriptions");
        assertStarted(SubscriptionsActivity.class, subscriptions);
        assertEquals("http://127.0.0.1:18080/social", choose(mActivity, "Social").getDataString());
        assertStarted(PreferencesActivity.class, choose(mActivity, "Preferences"));
        assertStarted(AboutActivity.class, choose(mActivity, "About"));
        // Registers a user before Recordings is chosen. The nanoTime keeps the address unique
        // across runs against the same backend.
        assertNotNull(new RegisterCommand("drawer" + System.nanoTime() + "@calvezo.test", "secret1").run());
        assertStarted(RecordingsActivity.class, choose(mActivity, "Recordings"));

        // From another top screen: Live opens the live screen, and leaving goes through ExitActivity.
        Activity other = Robolectric.buildActivity(SubscriptionsActivity.class, subscriptions).setup().get();
        // From another screen, Live TV starts MainActivity.
        assertStarted(MainActivity.class, choose((DrawerActivity) other, "Live TV"));
        other = Robolectric.buildActivity(SubscriptionsActivity.class, subscriptions).setup().get();
        // Opened as a new task, it is the task's root; leaving it (back finishes it) clears the task.
        shadowOf(other).setIsTaskRoot(true);
        // Finishing the task root must go through ExitActivity.
        other.finish();
        assertStarted(ExitActivity.class, shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void liveTvFromAnotherScreenShowsTheBarAndTheDrawer() throws Exception {
        startLive();
        assertBarAndDrawer();
        Intent subscriptions = choose(mActivity, "Subscriptions");
        // Close the live screen first so the second startLive builds a new one.
        close();
        Activity other = Robolectric.buildActivity(SubscriptionsActivity.class, subscriptions).setup().get();
        // The channel list is already loaded: no loading screen this time.
        startLive(choose((DrawerActivity) other, "Live TV"));
        assertBarAndDrawer();
    }

    private void assertBarAndDrawer() {
        // Both the action bar and an unlocked drawer must be available.
        assertTrue(mActivity.getSupportActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    /**
     * Opens the screen's drawer, taps the item with this title and waits until the drawer has closed; returns the
     * screen the choice started, if any.
     */
    private Intent choose(final DrawerActivity screen, String item) throws Exception {
        // The drawer opens with an animation, so wait until it reports open before reading its
        // rows.
        screen.openDrawer();
        LiveScreen.idleUntil(screen, "the drawer to open", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isDrawerOpen();
            }
        });
        ListView drawer = (ListView) screen.findViewById(R.id.drawer);
        int position = 0;
        // item must be the title of a row shown in the drawer, because the search only stops on a
        // match.
        while (!item.equals(((TextView) drawer.getChildAt(position).findViewById(R.id.title)).getText().toString())) {
            position++;
        }
        // Clicking through the list lets the drawer's item listener run as a tap would.
        drawer.performItemClick(drawer.getChildAt(position), position, drawer.getItemIdAtPosition(position));
        LiveScreen.idleUntil(screen, "the drawer to close", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !screen.isDrawerOpen();
            }
        });
        // Let what the choice posted run before reading the started intent.
        idle();
        // This is null when the choice started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Only the class name is compared.
     */
    private static void assertStarted(Class<?> screen, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
