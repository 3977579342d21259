/*
 * Queues a recording's download through DownloadHelper, then drives the matching DownloadManager
 * request by hand through the Robolectric shadow, from running to successful, and finally sends
 * the completion broadcast. DownloadScheduler links the app's download id to the DownloadManager
 * id, which the request and the broadcast use. The test checks that the record turns downloaded
 * only after the broadcast and that listeners hear one state change.
 */
package com.calvezo.app.service.filedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.calvezo.app.api.model.Dvr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import host.ExternalStorage;

/** In DownloadManager mode: the completion broadcast marks the download's record downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCompleteReceiverTest {

    @Before
    public void setUp() {
        // Mounts external storage before each test, ahead of any download being queued.
        ExternalStorage.mount();
    }

    @Test
    public void completionBroadcastMarksRecordDownloaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Dvr dvr = new Dvr(9201, 1, "Film", 1400000000L, "90 min", 3, null,
                "https://cdn.example/rec/9201.mp4");

        // As RecordingsAdapter.onDownloadClick queues it.
        long id = DownloadHelper.getInstance().enqueue(dvr.getDownloadUrl(), Dvr.getDownloadDir(),
                dvr.getDownloadFileName());
        // The id that enqueue returns is the id of the record's download info, so both name one
        // download.
        assertEquals(dvr.getDownloadInfo().getId(), id);
        // The scheduler keeps DownloadManager's own id as the secondary id; the shadow's request
        // and the completion broadcast use that id, not the app's.
        long managerId = DownloadScheduler.getInstance().getDownloadInfo(id).getSecondaryId();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(managerId));
        // A secure download URL stays secure.
        assertEquals("https://cdn.example/rec/9201.mp4", request.getUri().toString());
        // Setting the shadow request to RUNNING is enough for the record to report the download in
        // progress.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(dvr.getDownloadInfo().isDownloadInProgress());

        final List<DownloadInfo> heard = new ArrayList<DownloadInfo>();
        IDownloadStateListener listener = new IDownloadStateListener() {
            @Override
            public void downloadStateChanged(DownloadInfo info) {
                heard.add(info);
            }
        };
        // Added only now, so the list holds just the changes that follow from the completion.
        DownloadScheduler.getInstance().addDownloadStateListener(listener);

        // DownloadManager writes the file and finishes.
        File file = new File(dvr.getDownloadFilePath());
        // Creates an empty file at the record's download path, as the manager would have written
        // it.
        new FileOutputStream(file).close();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A SUCCESSFUL status alone does not mark the record downloaded; only the broadcast below
        // does.
        assertFalse(dvr.getDownloadInfo().isDownloaded());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, managerId));
        // The broadcast is delivered on the main looper, so it must be idled before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(dvr.getDownloadInfo().isDownloaded());
        assertFalse(dvr.getDownloadInfo().isDownloadBroken());
        // Exactly one notification, carrying the app-side id rather than the manager's id.
        assertEquals(1, heard.size());
        assertEquals(id, heard.get(0).getId());
        // The scheduler is a shared instance, so its listener is removed.
        DownloadScheduler.getInstance().removeDownloadStateListener(listener);
    }
}
