/*
 * Runs a recordings row end to end against the backend that BackendCase starts. It registers a
 * user, books a two-minute live recording, downloads it from the row through Robolectric's
 * DownloadManager shadow, then removes it from the server only. Control passes through real
 * dialogs, a completion broadcast and the main looper, so each step relies on the looper having
 * been idled after the one before. The final listing checks that the refreshed list keeps the
 * downloaded copy as a local recording.
 */
package com.calvezo.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.BackendCase;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.service.filedownloader.DownloadScheduler;
import com.calvezo.app.util.AsyncTaskManager.Command.ChannelInfoCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordRequestCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordingsListCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import host.ExternalStorage;

/**
 * On the backend stand-in: a recording downloaded from its row stays listed, as a local
 * one, after it is removed from the server only.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsAdapterTest extends BackendCase {

    @Before
    public void mountStorage() {
        // Mounts external storage before each test so the download has a place to write its file.
        ExternalStorage.mount();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadedRecordingStaysListedAfterServerRemoval() throws Exception {
        // A freshly registered user has no recordings, so the single-entry assertion below counts
        // only the live booking.
        run(new RegisterCommand(newEmail(), "secret1"));
        Map<String, Object> init = (Map<String, Object>) run(new InitCommand());
        CalveZoTV.getInstance().setChannels((Hashtable) init.get("channels"));
        ChannelInfo sport = (ChannelInfo) run(new ChannelInfoCommand(2, "high"));
        sport.startRecording();
        RecordingRequest live = sport.getLastRecording();
        // The stop time is 120 seconds after the start. LiveCommandsTest shows that 30 seconds is
        // rejected as too short, so this request is valid.
        live.setStopTime(live.getStartTime() + 120);
        run(new RecordRequestCommand(live));

        Vector<Dvr> recordings = (Vector<Dvr>) run(new RecordingsListCommand());
        assertEquals(1, recordings.size());
        Dvr dvr = recordings.get(0);
        // The server already reports the recording as RECORDED before any download starts.
        assertEquals(Dvr.Status.RECORDED, dvr.getStatus());
        RecordingsAdapter adapter = new RecordingsAdapter(mActivity, recordings);
        View row = adapter.getView(0, null, new FrameLayout(mActivity));

        // Download from the row: the one-time warning first, then DownloadManager takes it.
        row.findViewById(R.id.recordings_list_item_download).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        long downloadId = dvr.getDownloadInfo().getId();
        // The download info holds the scheduler's id, and the scheduler maps it to a secondary id
        // that is then used to look up the DownloadManager request.
        long managerId = DownloadScheduler.getInstance().getDownloadInfo(downloadId).getSecondaryId();
        DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Marking the shadow request successful, creating an empty file at the download path and
        // broadcasting ACTION_DOWNLOAD_COMPLETE with the manager's id together act as a finished
        // download. Idling the looper delivers the broadcast before isDownloaded is checked.
        shadowOf(shadowOf(manager).getRequest(managerId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        new FileOutputStream(dvr.getDownloadFilePath()).close();
        mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, managerId));
        ShadowLooper.idleMainLooper();
        assertTrue(dvr.getDownloadInfo().isDownloaded());

        // Remove from the server only (the second choice): the row stays, as a local recording.
        row.findViewById(R.id.recordings_list_item_remove).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Index 1 of the dialog's choice list is the second choice, server-only removal, and it
        // must be checked before the positive button is pressed.
        choice.getListView().setItemChecked(1, true);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, adapter.getCount());
        assertTrue(dvr.isLocal());
        // Polls the server's recordings up to 200 times at 50 ms each, about ten seconds, until
        // the server-side removal has taken effect.
        for (int i = 0; i < 200 && API.getInstance().getRecordings().length() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, API.getInstance().getRecordings().length());

        // The server no longer has it; the list still shows the downloaded copy.
        recordings = (Vector<Dvr>) run(new RecordingsListCommand());
        assertEquals(1, recordings.size());
        assertEquals(dvr.getId(), recordings.get(0).getId());
        assertTrue(recordings.get(0).isLocal());
        assertTrue(recordings.get(0).getDownloadInfo().isDownloaded());
        assertFalse(recordings.get(0).getDownloadInfo().isDownloadInProgress());
    }

    /**
     * Presses the given button of the most recent dialog, then idles the main looper so the
     * click's handlers run before the test goes on.
     */
    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
