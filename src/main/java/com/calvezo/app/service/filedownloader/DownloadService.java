/*
 * Runs at most one worker thread, which drains DownloadScheduler's pending records one at a time.
 * startDownloads creates the thread when none is alive, runDownloads loops over getNextDownload,
 * and download streams each URL to disk while updating a progress notification. Each record is
 * marked running before the fetch and is then marked successful or failed, or deleted, after it.
 * remove and the worker share mCurrentTask and the task's valid flag under the service lock, so
 * cancelling means flagging the task and letting the worker clean up. The service stops itself
 * only when it is not persistent and no worker is alive.
 */
package com.calvezo.app.service.filedownloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.calvezo.app.receiver.NotificationClickReceiver;
import com.calvezo.util.Log;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The downloader DownloadHelper binds where DownloadManager isn't used: it takes the pending
 * records of DownloadScheduler one by one, fetches each URL over HTTP into its file, keeps the
 * record's status current (the scheduler tells its listeners) and shows a notification whose
 * click offers to cancel. Resuming is not supported: a download always starts from the start.
 */
public class DownloadService extends Service {
    private static final String LOG_TAG = DownloadService.class.getName();
    /**
     * In milliseconds; it is applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 30000;
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Hands the service to DownloadHelper once bound.
     */
    public static class DownloaderBinder extends Binder {
        private final DownloadService mService;

        DownloaderBinder(DownloadService service) {
            mService = service;
        }

        public DownloadService getService() {
            return mService;
        }
    }

    /**
     * One binder per service instance; every bind returns the same object.
     */
    private final IBinder mBinder = new DownloaderBinder(this);
    /**
     * While true, the service stays alive even with nothing to download; volatile because binder
     * callers and the worker thread both reach it.
     */
    private volatile boolean mPersistant = true;
    /**
     * The only worker thread, guarded by the service lock; null or dead means no download loop is
     * running.
     */
    private Thread mWorker;
    /**
     * The task the worker is on, or null between tasks; remove reads it under the lock to decide
     * whether to flag or delete.
     */
    private DownloadTask mCurrentTask;
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // No download runs before the service does, so a record still "running" was cut off.
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        if (scheduler != null) {
            // Each running record is put back to pending, so the next worker picks it up and
            // fetches it again from the start.
            for (DownloadInfo info : scheduler.getDownloadInfoList(
                    Lists.newArrayList(DownloadHelper.STATUS_RUNNING))) {
                info.setStatus(DownloadHelper.STATUS_PENDING);
                scheduler.addOrUpdateDownload(info);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startDownloads();
        // Pending records are not lost if the system kills the service; they are picked up on the
        // next start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding alone is enough to start the worker, so DownloadHelper need not also call
        // startService.
        startDownloads();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopIfIdle();
        // Returning false means onRebind is never called; a later bind goes through onBind and
        // starts downloads again.
        return false;
    }

    public void setPersistant(boolean persistant) {
        mPersistant = persistant;
        stopIfIdle();
    }

    /**
     * Cancels the running download or drops the records (and files) of the others.
     */
    public synchronized int remove(long... downloadIds) {
        // Counts the ids acted on; a running task counts as soon as it is flagged, even though the
        // worker deletes its record later.
        int result = 0;
        DownloadScheduler scheduler = DownloadScheduler.getInstance();

        for (long id : downloadIds) {
            // A task that is already flagged falls through to the else branch, which deletes its
            // file and record directly.
            if (mCurrentTask != null && mCurrentTask.getId() == id && mCurrentTask.isValid()) {
                // The worker sees the task invalid, stops and deletes the partial file.
                mCurrentTask.setValid(false);
                result++;
            } else if (scheduler != null) {
                DownloadInfo info = scheduler.getDownloadInfo(id);
                if (info != null) {
                    // The file is deleted before the record, and the delete result is ignored;
                    // only a successful record deletion counts.
                    new File(info.getFilePath()).delete();
                    if (scheduler.deleteDownload(id)) {
                        result++;
                    }
                }
            }
        }

        return result;
    }

    private synchronized void startDownloads() {
        if (mWorker == null || !mWorker.isAlive()) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runDownloads();
                }
            }, "DownloadService");
            mWorker.start();
        }
    }

    private synchronized void stopIfIdle() {
        // Both conditions must hold, so this is called both when persistence is switched off and
        // when the worker finishes.
        if (!mPersistant && (mWorker == null || !mWorker.isAlive())) {
            stopSelf();
        }
    }

    private void runDownloads() {
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        DownloadInfo info;

        // Each record is handled fully on this thread before the next is taken; the loop ends once
        // the scheduler returns no pending record.
        while (scheduler != null && (info = scheduler.getNextDownload()) != null) {
            DownloadTask task = new DownloadTask(info);
            synchronized (this) {
                mCurrentTask = task;
            }
            download(scheduler, task);
            synchronized (this) {
                mCurrentTask = null;
            }
        }

        synchronized (this) {
            // Cleared under the lock, so a later startDownloads sees no worker and starts a fresh
            // thread.
            mWorker = null;
        }
        stopIfIdle();
    }

    private void download(DownloadScheduler scheduler, DownloadTask task) {
        DownloadInfo info = task.getDownloadInfo();
        File file = new File(task.getPath(), task.getFileName());
        NotificationCompat.Builder notification = buildNotification(task);
        boolean success = false;

        // Marked running before connecting, so a process that dies mid-download leaves a record
        // that onCreate resets to pending.
        info.setStatus(DownloadHelper.STATUS_RUNNING);
        scheduler.addOrUpdateDownload(info);
        Log.d(LOG_TAG, "Downloading " + task);

        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            // Only 200 is accepted; any other code becomes an IOException and the record is marked
            // failed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }

            // getContentLength gives -1 when the server sends no length, which makes total zero or
            // below.
            long total = connection.getContentLength();
            long done = 0;
            int shownPercent = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // Cancellation is checked once per buffer, so a flagged task stops after the
                // current read returns.
                while (task.isValid() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;

                    // Example: with total 1,000,000 and done 16,384, the percent is 1638400 /
                    // 1000000 = 1. With no known length it stays 0 and the bar is indeterminate.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // The notification is posted only when the percent changes, so at most 101
                    // updates are posted per download.
                    if (percent != shownPercent) {
                        shownPercent = percent;
                        notification.setProgress(100, percent, total <= 0);
                        mNotificationManager.notify(task.getNotificationId(), notification.build());
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Also reached when the loop ended because the task was flagged; the validity check
            // below decides the outcome.
            success = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Download failed: " + task, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The progress notification is removed whatever the outcome: success, failure or
        // cancellation.
        mNotificationManager.cancel(task.getNotificationId());

        synchronized (this) {
            // Checked under the same lock that remove uses to flag the task.
            if (!task.isValid()) {
                // Stopped: the record goes, the partial file goes too.
                scheduler.deleteDownload(task.getId());
                file.delete();
                Log.d(LOG_TAG, "Download stopped: " + task);
            } else {
                info.setStatus(success ? DownloadHelper.STATUS_SUCCESSFUL : DownloadHelper.STATUS_FAILED);
                scheduler.addOrUpdateDownload(info);
            }
        }
    }

    private NotificationCompat.Builder buildNotification(DownloadTask task) {
        // A click is the same broadcast DownloadManager sends, so NotificationClickReceiver offers
        // to cancel in both modes.
        Intent clickIntent = new Intent(DownloadHelper.ACTION_NOTIFICATION_CLICKED);
        clickIntent.setClass(this, NotificationClickReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // so a click does not tell which download was clicked.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing, so the user cannot swipe it away; the notification is removed only by the
        // cancel after the download.
        return new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(task.getFileName())
                .setContentIntent(contentIntent)
                .setOngoing(true);
    }
}
