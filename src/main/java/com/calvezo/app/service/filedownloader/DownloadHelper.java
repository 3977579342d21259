/*
 * Schedules file downloads and reports their state through one of two back ends, chosen once at
 * class load: the platform DownloadManager, or, when SupportUtils reports a Blackberry device, the
 * app's own DownloadService reached by binding. enqueue records each download in DownloadScheduler
 * under an id derived from the URL and the destination path. On the DownloadManager path it also
 * stores the manager's own id as the record's secondary id, which remove and requestDownloadInfo
 * later use to query or cancel the system download. Status reads translate DownloadManager
 * statuses into the STATUS_ constants here, which DownloadInfo also compares against. The bound
 * service and its bound flag are shared state set by the ServiceConnection callbacks, so service
 * calls get null until binding has completed asynchronously.
 */
package com.calvezo.app.service.filedownloader;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.util.android.HttpClient;
import com.calvezo.app.util.support.SupportUtils;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadHelper {
    private static final String LOG_TAG = DownloadHelper.class.getName();

    /**
     * Status codes shared by both back ends; convertDownloadManagerStatus maps DownloadManager
     * statuses onto them and turns any unrecognised value into STATUS_DOESNT_EXIST.
     */
    public static final int STATUS_DOESNT_EXIST = -1;
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSFUL = 3;
    public static final int STATUS_PAUSED = 4;

    /**
     * Value enqueue returns when it queued nothing, because an argument was null, the SD card was
     * missing or no scheduler exists.
     */
    private static final long UNDETERMINED_DOWNLOAD_ID = Long.MIN_VALUE;

    public static final String EXTRA_DOWNLOAD_STATUS = "extra_download_status";

    /**
     * Evaluated once at class load, so the back end cannot change while the process runs; the
     * three constants below are the DownloadManager broadcast action and extra names, read through
     * methods annotated for the API level that introduced them.
     */
    public static final boolean USE_LEGACY_DOWNLOAD_SERVICE = isUseLegacyDownloadService();
    public static final String ACTION_DOWNLOAD_COMPLETE = getActionDownloadComplete();
    public static final String ACTION_NOTIFICATION_CLICKED = getActionNotificationClicked();
    public static final String EXTRA_DOWNLOAD_ID = getExtraDownloadId();

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed helper
     * to other threads.
     */
    private static volatile DownloadHelper mInstance = null;

    private final Context mContext;
    private final ServiceConnection mDownloadServiceConnection;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or getDownloadService, so
     * callers must check it for null.
     */
    private DownloadService mDownloadService;
    private boolean mIsDownloadServiceBound;

    private DownloadHelper() {
        mContext = CalveZoTV.getInstance();
        mDownloadServiceConnection = getDownloadServiceConnection();
        mIsDownloadServiceBound = false;
    }

    /**
     * Returns null whenever the SD card is unavailable, and also drops the cached instance then,
     * so the next call with the card present builds a new helper. Otherwise this is a
     * double-checked lazy singleton: the unsynchronized read is the fast path, and the second read
     * inside the lock stops two threads from both constructing and connecting. connect runs inside
     * the lock right after construction, so binding has started before any caller can use the
     * helper.
     */
    public static DownloadHelper getInstance() {
        DownloadHelper helper = mInstance;

        if(!FileUtils.isSdCardAvailable()) {
            helper = null;
            mInstance = null;
        } else {
            if(helper == null) {
                synchronized (DownloadHelper.class) {
                    helper = mInstance;

                    if(helper == null) {
                        helper = new DownloadHelper();
                        mInstance = helper;
                        mInstance.connect();
                    }
                }
            }
        }

        return helper;
    }

    /**
     * Only the legacy back end needs a service binding; with DownloadManager this does nothing.
     * The bound flag turns true only in onServiceConnected, so calling again before that callback
     * issues another bindService request.
     */
    public void connect() {
        if(USE_LEGACY_DOWNLOAD_SERVICE && !mIsDownloadServiceBound) {
            bindDownloadService();
        }
    }

    /**
     * The persistent flag is cleared only when bound, because mDownloadService is set only then;
     * unbindDownloadService itself skips the unbind if the connection never completed.
     */
    public void disconnect() {
        if(USE_LEGACY_DOWNLOAD_SERVICE) {
            if(mIsDownloadServiceBound) {
                mDownloadService.setPersistant(false);
            }

            unbindDownloadService();
        }
    }

    private static boolean isUseLegacyDownloadService() {
        return SupportUtils.isBlackberry();
    }

    /**
     * Returns the scheduler id for the new download, derived from the connection string and the
     * full destination path, or UNDETERMINED_DOWNLOAD_ID if it bails out. Example: filesPath
     * "/sdcard/videos" and fileName "a.mp4" give the path "/sdcard/videos/a.mp4", and the id is
     * DownloadInfo.generateId over the connection string and that path. Enqueuing the same URL to
     * the same file again therefore hands addOrUpdateDownload the same id.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public long enqueue(String url, String filesPath, String fileName) {
        long id = UNDETERMINED_DOWNLOAD_ID;

        if(mContext == null || url == null || filesPath == null || fileName == null) {
            Log.e(LOG_TAG, "Arguments must not be null.");
        } else if(!FileUtils.isSdCardAvailable()) {
            Log.d(LOG_TAG, "SD card is not available.");
        } else {
            File directory = new File(filesPath);

            // Creates the destination folder, parents included, before either back end writes into
            // it.
            if(!directory.exists() || !directory.isDirectory()) {
                directory.mkdirs();
            }

            // DownloadManager is asked to fetch this converted string rather than the raw url.
            String path = HttpClient.getHttpConnectionString(url);

            // The checked name is what the destination path, the notification title and the id all
            // use.
            fileName = FileUtils.verifyFileName(fileName);

            DownloadScheduler scheduler = DownloadScheduler.getInstance();

            if (scheduler != null) {
                File file = new File(filesPath, fileName);
                // tempFileName holds the full destination path, the one hashed into the id and
                // stored as the file path.
                String tempFileName = file.getPath();

                DownloadInfo downloadInfo = new DownloadInfo(path, tempFileName, STATUS_PENDING);
                id = downloadInfo.getId();

                if(!USE_LEGACY_DOWNLOAD_SERVICE) {
                    Uri destinationUri = Uri.fromFile(file);

                    DownloadManager downloadManager =
                            (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);

                    DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(path));

                    downloadRequest.setDestinationUri(destinationUri).setTitle(fileName);

                    // Releases before Honeycomb lack setNotificationVisibility, so they fall back
                    // to the running-notification flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadRequest.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    } else {
                        downloadRequest.setShowRunningNotification(true);
                    }

                    // The id DownloadManager assigns differs from the scheduler id. It is stored
                    // as the secondary id so that remove and requestDownloadInfo can reach the
                    // system download later, and the record is saved only after enqueue returns so
                    // it already carries that id.
                    long earlyReturnID = downloadManager.enqueue(downloadRequest);

                    downloadInfo.setSecondaryId(earlyReturnID);

                    scheduler.addOrUpdateDownload(downloadInfo);
                } else {
                    // In legacy mode the record is saved first, then the service is started so it
                    // keeps running apart from any binding, and bound so getDownloadService can
                    // reach it.
                    scheduler.addOrUpdateDownload(downloadInfo);
                    Intent serviceIntent = new Intent(mContext, DownloadService.class);
                    mContext.startService(serviceIntent);
                    bindDownloadService();
                }
            }
        }

        return id;
    }

    public static String getFileExtensionByUrl(String sourceUrl) {
        return (sourceUrl != null ? sourceUrl.substring(sourceUrl.lastIndexOf(".") + 1) : "");
    }

    /**
     * Takes scheduler ids and returns how many downloads were removed, 0 on null or empty input or
     * when no scheduler exists. With DownloadManager the scheduler records are looked up and their
     * secondary ids passed to DownloadManager.remove, so ids without a record are skipped. In
     * legacy mode the ids go straight to the service; if it is not bound yet the call only starts
     * a bind and returns 0.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public synchronized int remove(long... downloadIds) {
        int result = 0;

        if (downloadIds == null || downloadIds.length == 0) {
            Log.d(LOG_TAG, "Parameter is null or empty. Download tasks deleted: " + result);
        } else {
            if (!USE_LEGACY_DOWNLOAD_SERVICE) {
                DownloadScheduler scheduler = DownloadScheduler.getInstance();

                if (scheduler == null) {
                    return result;
                }

                List<DownloadInfo> downloadsForRemoval = scheduler.getDownloadInfoList(downloadIds);
                List<Long> idsList = new ArrayList<Long>();

                // Null entries are skipped, so only downloads the scheduler knows reach
                // DownloadManager.
                for(DownloadInfo downloadInfo : downloadsForRemoval) {
                    if(downloadInfo != null) {
                        idsList.add(downloadInfo.getSecondaryId());
                    }
                }

                // DownloadManager.remove takes a primitive array, so the boxed list is copied;
                // with no matches the manager is never called and the result stays 0.
                if (idsList.size() > 0) {
                    long[] ids = new long[idsList.size()];

                    for(int i = 0; i < idsList.size(); i++) {
                        ids[i] = idsList.get(i);
                    }

                    DownloadManager downloadManager =
                            (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    result = downloadManager.remove(ids);
                }
            } else {
                DownloadService service = getDownloadService();

                if (service != null) {
                    result = service.remove(downloadIds);
                }
            }

            Log.d(LOG_TAG, "Download tasks deleted: " + result);
        }

        return result;
    }

    /**
     * DownloadManager statuses are bit flags with values that differ from the constants here,
     * which is why every status read from a cursor passes through this mapping.
     */
    private int convertDownloadManagerStatus(int status) {
        int statusResult;

        switch(status) {
            case DownloadManager.STATUS_FAILED:
                statusResult = STATUS_FAILED;
                break;
            case DownloadManager.STATUS_PAUSED:
                statusResult = STATUS_PAUSED;
                break;
            case DownloadManager.STATUS_PENDING:
                statusResult = STATUS_PENDING;
                break;
            case DownloadManager.STATUS_RUNNING:
                statusResult = STATUS_RUNNING;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusResult = STATUS_SUCCESSFUL;
                break;
            default:
                statusResult = STATUS_DOESNT_EXIST;
        }

        return statusResult;
    }

    /**
     * When filter is true only unfinished downloads (paused, pending or running) are returned,
     * otherwise all of them. With DownloadManager this lists every download the manager's query
     * returns, not only those in the scheduler, and builds fresh DownloadInfo objects whose ids
     * are recomputed from URL and path and whose secondary ids are left unset.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public synchronized List<DownloadInfo> requestDownloadsInfo(boolean filter) {
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        List<DownloadInfo> result = new ArrayList<DownloadInfo>();

        if(!USE_LEGACY_DOWNLOAD_SERVICE) {
            DownloadManager downloadManager =
                    (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query downloadsQuery = new DownloadManager.Query();

            if (filter) {
                // The status values are bit flags, so OR-ing them selects downloads in any of the
                // three states.
                downloadsQuery.setFilterByStatus(DownloadManager.STATUS_PAUSED
                        | DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_RUNNING);
            }

            Cursor cursor = downloadManager.query(downloadsQuery);

            if(cursor != null) {
                while(cursor.moveToNext()) {
                    String path = null;
                    String stringUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    // A download with no local file yet has no local URI, so the path comes from
                    // the scheduler record, looked up with the manager's own id rather than a
                    // scheduler id.
                    if(stringUri == null) {
                        long actualId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                        if(scheduler == null) {
                            continue;
                        }

                        DownloadInfo downloadInfo = scheduler.getDownloadInfo(actualId, true);

                        if(downloadInfo != null) {
                            path = downloadInfo.getFilePath();
                        }
                    } else {
                        path = FileUtils.getFilePathByUri(mContext, Uri.parse(stringUri));
                    }

                    // Rows whose path could not be resolved either way are left out of the result.
                    if(path != null) {
                        int status = convertDownloadManagerStatus(
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                        String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

                        result.add(new DownloadInfo(url, path, status));
                    }
                }

                cursor.close();
            }
        } else {
            // In legacy mode the list comes from the scheduler when one exists.
            if(scheduler != null) {
                result = scheduler.getDownloadInfoList(filter);
            }
        }

        return result;
    }

    /**
     * Falls back to STATUS_DOESNT_EXIST when requestDownloadInfo finds nothing.
     */
    public int requestDownloadStatus(long downloadId) {
        int result = STATUS_DOESNT_EXIST;
        DownloadInfo downloadInfo = requestDownloadInfo(downloadId);

        if (downloadInfo != null) {
            result = downloadInfo.getStatus();
        }

        return result;
    }

    /**
     * Each of these accessors runs a full requestDownloadInfo, so every call queries
     * DownloadManager or the scheduler again.
     */
    public String requestDownloadFileName(long downloadId) {
        String result = null;
        DownloadInfo downloadInfo = requestDownloadInfo(downloadId);

        if (downloadInfo != null) {
            result = downloadInfo.getFileName();
        }

        return result;
    }

    public String requestDownloadFilePath(long downloadId) {
        String result = null;
        DownloadInfo downloadInfo = requestDownloadInfo(downloadId);

        if (downloadInfo != null) {
            result = downloadInfo.getFilePath();
        }

        return result;
    }

    public List<DownloadInfo> requestDownloadsInfo() {
        return requestDownloadsInfo(false);
    }

    /**
     * Finds the scheduler record by its id, then queries DownloadManager with the stored secondary
     * id so status and URL are current. The path is the manager's local file when it has one, else
     * the scheduler's path. The returned object is new, with its id recomputed from URL and path
     * rather than copied and its secondary id unset. Returns null if there is no scheduler, no
     * record, or no matching row; in legacy mode the scheduler record is returned as is.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public synchronized DownloadInfo requestDownloadInfo(long downloadId) {
        Log.d("DownloadHelper", "Requesting download info. Download ID: " + downloadId);

        DownloadInfo result = null;

        if(!USE_LEGACY_DOWNLOAD_SERVICE) {
            DownloadManager downloadManager =
                    (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query downloadRequest = new DownloadManager.Query();
            DownloadScheduler scheduler = DownloadScheduler.getInstance();
            String filePath = null;

            if(scheduler != null) {
                DownloadInfo downloadInfo = scheduler.getDownloadInfo(downloadId);

                if(downloadInfo != null) {
                    downloadRequest.setFilterById(downloadInfo.getSecondaryId());
                    Cursor cursor = downloadManager.query(downloadRequest);

                    if (cursor != null && cursor.moveToFirst()) {
                        String stringUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        if(stringUri != null) {
                            filePath = FileUtils.getFilePathByUri(mContext, Uri.parse(stringUri));
                        } else {
                            filePath = downloadInfo.getFilePath();
                        }

                        int status = convertDownloadManagerStatus(
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                        String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                        result = new DownloadInfo(url, filePath, status);
                    }

                    // Closed even when moveToFirst found no row.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            DownloadScheduler scheduler = DownloadScheduler.getInstance();

            if(scheduler != null) {
                result = scheduler.getDownloadInfo(downloadId);
            }
        }

        return result;
    }

    /**
     * Listens for the DownloadManager completion broadcast; a null receiver is ignored.
     */
    public static void registerFileDownloadCompleteBroadcastReceiver(
            Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            IntentFilter downloadIntentFilter = new IntentFilter(getActionDownloadComplete());
            context.registerReceiver(receiver, downloadIntentFilter);
        }
    }

    /**
     * unregisterReceiver throws for a receiver that was never registered, so calls must pair with
     * the register method.
     */
    public static void unregisterFileDownloadBroadcastReceiver(
            Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getActionDownloadComplete() {
        return DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getActionNotificationClicked() {
        return DownloadManager.ACTION_NOTIFICATION_CLICKED;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getExtraDownloadId() {
        return DownloadManager.EXTRA_DOWNLOAD_ID;
    }

    /**
     * Returns null until onServiceConnected has run; when not bound it also starts a new bind so
     * that a later call can succeed.
     */
    private DownloadService getDownloadService() {
        if(!mIsDownloadServiceBound) {
            mDownloadService = null;
            bindDownloadService();
        }

        return mDownloadService;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and the result arrives later through
     * mDownloadServiceConnection, so nothing here marks the helper bound.
     */
    private void bindDownloadService() {
        Intent serviceIntent = new Intent(mContext, DownloadService.class);
        mContext.bindService(serviceIntent, mDownloadServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(LOG_TAG, "Binding download service...");
    }

    /**
     * Guarded because unbindService throws for a connection that is not bound. The flag is cleared
     * here because onServiceDisconnected is not called for an explicit unbind.
     */
    private void unbindDownloadService() {
        if(mIsDownloadServiceBound) {
            mContext.unbindService(mDownloadServiceConnection);
            mIsDownloadServiceBound = false;
        }
    }

    /**
     * These callbacks run on the main thread; onServiceConnected is the only place that sets the
     * bound flag to true and takes the service object from the DownloaderBinder.
     */
    private ServiceConnection getDownloadServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mIsDownloadServiceBound = true;
                DownloadService.DownloaderBinder binder = (DownloadService.DownloaderBinder)service;
                mDownloadService = binder.getService();
                Log.d(LOG_TAG, "Download service connected...");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mIsDownloadServiceBound = false;
                mDownloadService = null;
                Log.d(LOG_TAG, "Download service disconnected...");
            }
        };
    }
}
