/*
 * Drives the cancel flow for recordings being downloaded: two downloads are queued and marked
 * running in the system DownloadManager, a notification-click broadcast starts
 * CancelDownloadActivity, and in its dialog one item is checked and Stop pressed. Afterwards only
 * the checked download has stopped and the activity is finishing.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import host.ExternalStorage;

/** A click on the download notification offers the running downloads; Stop cancels the checked. */
@RunWith(RobolectricTestRunner.class)
public class CancelDownloadActivityTest {

    @Before
    public void setUp() {
        // Mounted before each test, as the queued downloads go to Dvr's download directory.
        ExternalStorage.mount();
    }

    /** Queues the recording as RecordingsAdapter does; DownloadManager starts it. */
    private static Dvr download(int id) {
        Dvr dvr = new Dvr(id, 1, "Show " + id, 1400000000L, "30 min", 3, null,
                "http://cdn.example/rec/" + id + ".mp4");
        // The helper returns the app's own download id; the scheduler's record for it holds the
        // system DownloadManager id as its secondary id.
        long downloadId = DownloadHelper.getInstance().enqueue(dvr.getDownloadUrl(),
                Dvr.getDownloadDir(), dvr.getDownloadFileName());
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        long managerId = DownloadScheduler.getInstance().getDownloadInfo(downloadId).getSecondaryId();
        // Marks the system request running, so the app's download info reports the download in
        // progress.
        shadowOf(shadowOf(manager).getRequest(managerId)).setStatus(DownloadManager.STATUS_RUNNING);
        return dvr;
    }

    @Test
    public void stopCancelsTheCheckedDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        Dvr first = download(9401);
        // Two distinct ids give two separate downloads, so the dialog has two items.
        Dvr second = download(9402);
        assertTrue(first.getDownloadInfo().isDownloadInProgress());

        app.sendBroadcast(new Intent(DownloadHelper.ACTION_NOTIFICATION_CLICKED));
        // Idling delivers the broadcast; its receiver starts the cancel screen, read back from the
        // application's started activities.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CancelDownloadActivity.class.getName(), started.getComponent().getClassName());

        CancelDownloadActivity activity =
                Robolectric.buildActivity(CancelDownloadActivity.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Items are file names, the first queued download first.
        assertEquals(first.getDownloadFileName(), dialog.getListView().getAdapter().getItem(0));

        shadowOf(dialog).clickOnItem(0);
        // Checking an item puts the number of checked items in the Stop button's label.
        assertEquals("Stop (1)", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(first.getDownloadInfo().isDownloadInProgress());
        // The unchecked download keeps running, so Stop cancels only what is checked.
        assertTrue(second.getDownloadInfo().isDownloadInProgress());
        assertTrue(activity.isFinishing());
    }
}
