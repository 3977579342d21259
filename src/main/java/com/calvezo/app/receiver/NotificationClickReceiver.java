/*
 * Handles clicks on the download notification: when the broadcast action is
 * DownloadHelper.ACTION_NOTIFICATION_CLICKED and a helper instance exists, it asks for the current
 * downloads and opens CancelDownloadActivity with them as an array extra. Nothing opens when the
 * list is empty.
 */
package com.calvezo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvezo.app.activity.CancelDownloadActivity;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadInfo;

import java.util.List;

/**
 * Receive information about downloads information, and start CancelDownloadActivity on notification click.
 *
 */
public class NotificationClickReceiver extends BroadcastReceiver {
    /**
     * Key under which the DownloadInfo array is put for CancelDownloadActivity.
     */
    public static final String EXTRA_DOWNLOADS_INFO = "downloads_info";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadHelper.ACTION_NOTIFICATION_CLICKED)) {
            DownloadHelper helper = DownloadHelper.getInstance();
            if (helper != null) {
                List<DownloadInfo> downloads = helper.requestDownloadsInfo(true);
                if (downloads.size() > 0) {
                    Intent it = new Intent(context, CancelDownloadActivity.class);
                    it.putExtra(
                            EXTRA_DOWNLOADS_INFO,
                            downloads.<DownloadInfo>toArray(new DownloadInfo[downloads.size()]));
                    // Required because the activity is started from a receiver context rather than
                    // from an activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                }
            }
        }
    }
}
