package com.calvezo.app.service.filedownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvezo.util.Log;

/**
 * Hears DownloadManager's completion broadcast and writes the download's final status into its
 * DownloadScheduler record, so a finished download counts as downloaded and the listeners hear of
 * it. Registered by the application through
 * DownloadHelper.registerFileDownloadCompleteBroadcastReceiver.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = DownloadCompleteReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        DownloadHelper helper = DownloadHelper.getInstance();
        // Before both singletons exist there is no record to update, so the broadcast is dropped.
        if (scheduler == null || helper == null) {
            return;
        }

        // The broadcast carries the DownloadManager id, which the record keeps as secondary id.
        long downloadManagerId = intent.getLongExtra(DownloadHelper.EXTRA_DOWNLOAD_ID, -1);
        DownloadInfo info = scheduler.getDownloadInfo(downloadManagerId, true);
        // Downloads that DownloadScheduler has no record of are skipped.
        if (info != null) {
            info.setStatus(helper.requestDownloadStatus(info.getId()));
            scheduler.addOrUpdateDownload(info);
            Log.d(LOG_TAG, "Download finished: " + info);
        }
    }
}
