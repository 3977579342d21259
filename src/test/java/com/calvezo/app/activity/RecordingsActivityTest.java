package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.BackendCase;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.localrecordings.DvrDatabaseHelper;
import com.calvezo.app.service.filedownloader.DownloadScheduler;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordRequestCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordingsListCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import host.ExternalStorage;
import host.LiveScreen;
import host.StandInDlna;
import renderer.StandInRenderer;

/** The recordings screen of a logged-in user on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest extends BackendCase {

    @Before
    @SuppressWarnings("unchecked")
    public void loggedInWithChannels() throws Exception {
        // Storage is mounted before anything else, ahead of any step that writes files, such as
        // the download test creating the recording's file.
        ExternalStorage.mount();
        run(new RegisterCommand(newEmail(), "secret1"));
        // The init answer is a map whose "channels" entry is a Hashtable; setting it on the
        // singleton lets later screens see the channel list.
        Map<String, Object> init = (Map<String, Object>) run(new InitCommand());
        CalveZoTV.getInstance().setChannels((Hashtable) init.get("channels"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsServerAndLocalOnlyRecordingsAndRefreshes() throws Exception {
        // The two bookings are read back by position below, so "Kept copy" is booked first and
        // becomes element 0 of the server list.
        record("Kept copy");
        record("On server");
        // The first was downloaded, then removed from the server: only the device has it now.
        Dvr kept = ((Vector<Dvr>) run(new RecordingsListCommand())).get(0);
        // The row must be copied into the local database for the current user while it still
        // exists on the server, because its data comes from the server list fetched just above.
        DvrDatabaseHelper.getInstance(mActivity).addDvr(API.getInstance().getUser(), kept);
        // removeFromDvr reports success as true, so a failed removal stops the test here instead
        // of later showing three rows.
        assertTrue(API.getInstance().removeFromDvr(kept.getId()));

        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.recordings_list);
        waitForRows(list, 2);
        assertEquals("On server", ((Dvr) list.getAdapter().getItem(0)).getTitle());
        assertFalse(((Dvr) list.getAdapter().getItem(0)).isLocal());
        // The local-only row is matched by id rather than title, so it must be the same Dvr that
        // was saved locally before the server copy was removed.
        assertEquals(kept.getId(), ((Dvr) list.getAdapter().getItem(1)).getId());
        assertTrue(((Dvr) list.getAdapter().getItem(1)).isLocal());

        record("Newer");
        // The refresh finishes some time after this call, so the count is polled again before
        // checking where "Newer" landed.
        activity.onRefresh();
        waitForRows(list, 3);
        assertEquals("Newer", ((Dvr) list.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void aRecordingClickedPlaysInTheLiveScreensPlayer() throws Exception {
        record("Match");
        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.recordings_list);
        waitForRows(list, 1);
        final Dvr dvr = (Dvr) list.getAdapter().getItem(0);
        // A null view with position 0 is enough to fire the list's item-click listener for the
        // first row.
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), play.getComponent().getClassName());
        // Playing a recording hands over to MainActivity and closes the recordings screen rather
        // than leaving it underneath.
        assertTrue(activity.isFinishing());

        // A fresh process: earlier tests leave a renderer chosen as the output in the singleton.
        ReflectionHelpers.setStaticField(OutputDeviceManager.class, "mInstance", null);
        // The host's part: Wi-Fi, the app's UPnP service, and a player that knows the stand-in's files.
        LiveScreen.setWifi(true);
        LiveScreen.openStreams();
        StandInDlna.start(RuntimeEnvironment.getApplication());
        try {
            final MainActivity main = LiveScreen.start(play).get();
            // The player starts asynchronously, so the video helper is polled for playing instead
            // of being checked once.
            LiveScreen.idleUntil(main, "the recording to play", 20, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return main.getVideoHelper().isPlaying();
                }
            });
            assertTrue(main.getVideoHelper().isDvr());
            // Matching the URL of the clicked row shows that the intent carried that recording,
            // not a live channel.
            assertEquals(dvr.getStreamUrl(), main.getVideoHelper().getPlayedUrl().toString());
        } finally {
            StandInDlna.stop();
        }
    }

    /** The renderer chosen on a live screen, then a recording from the recordings screen. */
    @Test
    public void aRecordingAfterARendererPlaysOnTheRoutersRoute() throws Exception {
        record("Match");
        // Clearing the singleton here, as in the previous test, means the renderer route below is
        // the only route this test selects.
        ReflectionHelpers.setStaticField(OutputDeviceManager.class, "mInstance", null);
        LiveScreen.setWifi(true);
        LiveScreen.openStreams();
        StandInDlna.start(RuntimeEnvironment.getApplication());
        try {
            ActivityController<MainActivity> live = LiveScreen.start(new Intent(Intent.ACTION_MAIN));
            final OutputDeviceManager manager = OutputDeviceManager.getInstance();
            for (MediaRouter.RouteInfo route : manager.getRemoteRoutes()) {
                if (route.getName().equals(StandInRenderer.FRIENDLY_NAME)) {
                    manager.getMediaRouter().selectRoute(route);
                }
            }
            // Draining pending work lets the route selection take effect before the manager is
            // asked which route is selected.
            LiveScreen.idleFor(0);
            assertEquals(StandInRenderer.FRIENDLY_NAME, manager.getSelectedRoute().getName());
            // Drawer > Recordings: the live screen goes.
            live.get().selectDrawerItem(R.id.drawer_item_recordings);
            // The recordings intent is read before the live controller is destroyed, then used to
            // build the recordings screen as the drawer would.
            Intent recordings = shadowOf(live.get()).getNextStartedActivity();
            live.pause().stop().destroy();
            RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class, recordings).setup().get();
            ListView list = (ListView) activity.findViewById(R.id.recordings_list);
            waitForRows(list, 1);
            list.performItemClick(null, 0, 0);

            final MainActivity main = LiveScreen.start(shadowOf(activity).getNextStartedActivity()).get();
            LiveScreen.idleUntil(main, "the recording to play", 20, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return main.getVideoHelper().isPlaying();
                }
            });
            // The manager's stored route and the router's current route must be the same object
            // after a new live screen starts, so the choice made before the recordings screen is
            // still in force.
            assertSame(manager.getMediaRouter().getSelectedRoute(), manager.getSelectedRoute());
        } finally {
            StandInDlna.stop();
        }
    }

    /**
     * The first download on a device (no downloads database yet) from its row; the row's
     * button turns to "downloaded" (disabled) when DownloadManager finishes it.
     */
    @Test
    public void aFirstDownloadShowsAsDoneInItsRow() throws Exception {
        record("Match");
        // A fresh device: the downloads database file does not exist yet.
        DownloadScheduler.getInstance().close();
        ReflectionHelpers.setStaticField(DownloadScheduler.class, "mInstance", null);
        // DATABASE_NAME is read by reflection and used directly as a file path.
        new File((String) ReflectionHelpers.getStaticField(DownloadScheduler.class, "DATABASE_NAME")).delete();
        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.recordings_list);
        waitForRows(list, 1);
        Dvr dvr = (Dvr) list.getAdapter().getItem(0);
        ImageButton button = (ImageButton) list.getChildAt(0).findViewById(R.id.recordings_list_item_download);
        button.performClick();
        // The one-time warning, then DownloadManager takes it.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Enabled and visible here means the row knows its download is under way. The wait for
        // disabled comes only after completion.
        waitForButton(button, true);
        // The scheduler's record for the recording's download holds DownloadManager's own id as
        // its secondary id, which the shadow request and the broadcast both need.
        long managerId = DownloadScheduler.getInstance().getDownloadInfo(dvr.getDownloadInfo().getId()).getSecondaryId();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Marking the shadow request successful gives the completion handling a finished download
        // when it queries the manager.
        shadowOf(shadowOf(manager).getRequest(managerId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // An empty file is created at the recording's download path, so a file exists where the
        // finished download is expected.
        new FileOutputStream(dvr.getDownloadFilePath()).close();
        // The broadcast carries DownloadManager's id, not the scheduler's, as the platform's
        // completion broadcast does.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, managerId));
        waitForButton(button, false);
    }

    private void record(String title) throws Exception {
        // The booking uses "slot-sportone" and 60 as given. Its start is 120 before
        // Session.getUserTime() and its stop at that time, so the window is already over when it
        // is booked.
        RecordingRequest request = new RecordingRequest("slot-sportone", 60);
        request.setStartTime(Session.getUserTime() - 120);
        request.setStopTime(Session.getUserTime());
        request.setTitle(title);
        run(new RecordRequestCommand(request));
    }

    /** Waits until the row's button shows its state (it hides while that is worked out). */
    private static void waitForButton(ImageButton button, boolean enabled) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds. The button counts as settled only when it
        // is visible and its enabled state matches.
        for (int i = 0; i < 200 && (button.getVisibility() != View.VISIBLE || button.isEnabled() != enabled); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(enabled, button.isEnabled());
    }

    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        // A null adapter counts as not loaded, so the count is read only once the adapter exists.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }
}
