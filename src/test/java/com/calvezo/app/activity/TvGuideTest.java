/*
 * Robolectric tests of a channel's TV guide opened from the live screen, built on LiveCase, which
 * supplies the live activity and controller, startLive, waitUntil, waitUntilPlaying and idle.
 * openGuide starts the live screen if needed, calls showTvGuide, builds TvGuideActivity from the
 * intent it started, stores it in mGuide, and waits for the guide's adapter. One test plays the
 * program on now and passes the guide's result back to the live screen. The other books recordings
 * until the account runs out of space and follows the offer of subscriptions.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.calvezo.app.R;
import com.calvezo.app.adapter.TvguideAdapter;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** A channel's TV guide from the live screen, and recordings booked from it. */
public class TvGuideTest extends LiveCase {

    private TvGuideActivity mGuide;

    @Test
    public void guideShowsWhatIsOnAndPlaysIt() throws Exception {
        Intent open = openGuide(1);
        TvguideAdapter adapter = guideAdapter();
        int onNow = adapter.getActiveProgram();
        // The program on now must sit after at least one other entry; recordings are booked from
        // the entries after it.
        assertTrue(onNow > 0);
        TVGuideItem item = (TVGuideItem) adapter.getItem(onNow);
        assertTrue(item.isActive());
        ListView list = (ListView) mGuide.findViewById(R.id.tvguide_list);
        adapter.getView(onNow, null, list).findViewById(R.id.tvguide_play_button).performClick();
        assertTrue(mGuide.isFinishing());

        // Back on the live screen, which the guide covered, with the guide's answer.
        mController.pause().stop();
        shadowOf(mActivity).receiveResult(open, shadowOf(mGuide).getResultCode(), shadowOf(mGuide).getResultIntent());
        mController.restart().resume();
        waitUntilPlaying(1);
    }

    @Test
    public void recordsFromTheGuideUntilTheSpaceIsFullThenOffersSubscriptions() throws Exception {
        startLive();
        // nanoTime makes the address differ on each run. A null result from run would mean the
        // registration failed.
        assertNotNull(new RegisterCommand("guide" + System.nanoTime() + "@calvezo.test", "secret1").run());
        openGuide(2);
        TvguideAdapter adapter = guideAdapter();
        ListView list = (ListView) mGuide.findViewById(R.id.tvguide_list);
        int booked = 0;
        // The scan starts just after the program on now and skips separators and entries without a
        // record button, stopping once four have been clicked.
        for (int i = adapter.getActiveProgram() + 1; booked < 4; i++) {
            TVGuideItem item = (TVGuideItem) adapter.getItem(i);
            if (item.isSeparator() || !item.isRecordVisible()) {
                continue;
            }
            // Resetting before each click means the toast checked next can only come from this
            // booking.
            ShadowToast.reset();
            adapter.getView(i, null, list).findViewById(R.id.tvguide_record_button).performClick();
            booked++;
            // The first three bookings must succeed with a toast. The fourth is left to fail with
            // the no-space dialog checked below.
            if (booked < 4) {
                waitUntil("recording " + booked, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return mGuide.getString(R.string.recordings_recorded).equals(ShadowToast.getTextOfLatestToast());
                    }
                });
            }
        }
        waitUntil("no room", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf keeps a null message from throwing while the dialog is still
                // being built.
                return dialog != null && dialog.isShowing()
                        && mGuide.getString(R.string.recordings_no_space).equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the no-space dialog must send the user to the subscriptions screen.
        full.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(mGuide).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Starts the live screen when needed and opens the channel's guide as it does; returns the
     * intent that opened it.
     */
    private Intent openGuide(int channelId) throws Exception {
        if (mActivity == null) {
            startLive();
        }
        mActivity.showTvGuide(channelId);
        Intent open = shadowOf(mActivity).getNextStartedActivity();
        ActivityController<TvGuideActivity> guide = Robolectric.buildActivity(TvGuideActivity.class, open).setup();
        mGuide = guide.get();
        // Opened over the live screen, the guide is not the task root, as on a device.
        shadowOf(mGuide).setIsTaskRoot(false);
        waitUntil("the guide", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) mGuide.findViewById(R.id.tvguide_list)).getAdapter() != null;
            }
        });
        return open;
    }

    private TvguideAdapter guideAdapter() {
        return (TvguideAdapter) ((ListView) mGuide.findViewById(R.id.tvguide_list)).getAdapter();
    }
}
