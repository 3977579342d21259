/*
 * Checks the cast button in MainActivity's action bar from the first launch. BackendServer is
 * started once for the class. Each test starts StandInDlna and marks the drawer as learned, so the
 * button is allowed to show. The test builds the activity, finds the output menu item and its
 * MediaRouteActionProviderExt, and clicks the route button. It reads the row labels of the chooser
 * dialog, expects exactly the renderer and the cast device, clicks the renderer's row and checks
 * that OutputDeviceManager now has it selected. tearDown closes the activity before stopping
 * StandInDlna.
 */
package com.calvezo.app.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteButton;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.util.PrefUtils;
import com.google.android.gms.cast.StandInCastDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import host.StandInDlna;
import renderer.StandInRenderer;

/** From the start, the action bar's cast button lists the output devices and chooses one. */
@RunWith(RobolectricTestRunner.class)
public class CastButtonTest {

    /**
     * Assigned inside the test and used by tearDown to pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> mController;

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @Before
    public void setUp() throws Exception {
        StandInDlna.start(RuntimeEnvironment.getApplication());
        // A returning user: the cast button shows once the drawer has been learned.
        PrefUtils.markDrawerLearned(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        StandInDlna.stop();
    }

    @Test
    public void castButtonListsTheDevicesAndChoosesOne() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();
        // Idling lets the menu and route discovery settle before the menu item and its provider
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_choose_output);
        assertNotNull("no cast button", item);
        MediaRouteActionProviderExt provider = (MediaRouteActionProviderExt) MenuItemCompat.getActionProvider(item);
        assertTrue("cast button hidden", provider.isVisible());
        MediaRouteButton button = provider.getMediaRouteButton();
        // performClick returns true only when a click listener handled the click.
        assertTrue(button.performClick());
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
        ListView list = ((AlertDialog) chooser.getDialog()).getListView();
        // The chooser lists what it shows: the renderer and the cast device.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each label is taken from a freshly built row view, so the names are the text the
            // user would see.
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        // Exactly two entries, so the chooser lists no route besides these two devices.
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains(StandInCastDevice.FRIENDLY_NAME));
        int renderer = names.indexOf(StandInRenderer.FRIENDLY_NAME);
        assertTrue(names.toString(), renderer >= 0);
        // Clicks by the renderer's index rather than a fixed position, since the order of the two
        // rows is not asserted.
        shadowOf(list).performItemClick(renderer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StandInRenderer.FRIENDLY_NAME, OutputDeviceManager.getInstance().getSelectedRoute().getName());
    }
}
