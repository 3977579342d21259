/*
 * Describes one download: a scheduler id, the DownloadManager id kept as the secondary id, the URL
 * in connection-string form, the destination path and a DownloadHelper status code. Ids come from
 * a base-31 polynomial hash over the URL followed by the path. The state checks combine the file
 * on disk with the scheduler record and DownloadHelper's live status: downloaded means the file
 * exists and the scheduler says successful, in progress means not downloaded but paused, pending
 * or running, and broken means the file exists but neither holds. Parcel support writes and reads
 * the five fields in one fixed order.
 */
package com.calvezo.app.service.filedownloader;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvezo.app.api.util.android.HttpClient;

import java.io.File;

public class DownloadInfo implements Parcelable {
    /**
     * Parcelable requires this creator, which rebuilds each object through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public DownloadInfo createFromParcel(Parcel parcel)
        {
            return new DownloadInfo(parcel);
        }

        @Override
        public DownloadInfo[] newArray(int size)
        {
            return new DownloadInfo[size];
        }
    };

    /**
     * Secondary id until DownloadManager assigns one; it stays this way in legacy mode, where
     * nothing calls setSecondaryId.
     */
    public static final long UNDETERMINED_SECONDARY_ID = -1;

    private long mId;
    private long mSecondaryId;
    private String mUrl;
    private String mFilePath;
    private int mStatus;

    /**
     * The id is taken as given, not recomputed, so records read back keep their stored id.
     */
    public DownloadInfo(long id, long secondaryId, String url, String filePath, int status) {
        mId = id;
        mSecondaryId = secondaryId;
        // The URL is kept as the downloader's connection string, the one the id is derived from.
        mUrl = HttpClient.getHttpConnectionString(url);
        mFilePath = filePath;
        mStatus = status;
    }

    public DownloadInfo(String url, String filePath, int status) {
        // The id is derived from the URL and the path, so the same URL and destination
        // always give the same id.
        this(generateId(HttpClient.getHttpConnectionString(url), filePath),
             UNDETERMINED_SECONDARY_ID, url, filePath, status);
    }

    /**
     * Status -1 equals DownloadHelper.STATUS_DOESNT_EXIST.
     */
    public DownloadInfo(String url, String filePath) {
        this(url, filePath, -1);
    }

    public DownloadInfo(DownloadSchedulerRecord record) {
        this(record.getId(), record.getSecondaryId(), record.getUrl(), record.getFilePath(),
             record.getStatus());
    }
    
    /**
     * Needs both the file on disk and a scheduler record with STATUS_SUCCESSFUL; a file with no
     * record, or one still being written, counts as not downloaded. The scheduler's status is what
     * counts here, not this object's own mStatus.
     */
    public boolean isDownloaded() {
        boolean result = false;
        File file = new File(mFilePath);
        
        if(file.exists()) {
            DownloadScheduler scheduler = DownloadScheduler.getInstance();

            if(scheduler != null) {
                DownloadInfo innerDownloadInfo = scheduler.getDownloadInfo(getId());

                if(innerDownloadInfo != null && innerDownloadInfo.getStatus() ==
                        DownloadHelper.STATUS_SUCCESSFUL) {
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Asks DownloadHelper for the live status, so this returns false when no SD card is available,
     * because getInstance then returns null.
     */
    public boolean isDownloadInProgress() {
        boolean result = false;
        
        if(!isDownloaded()) {
            DownloadHelper downloadHelper = DownloadHelper.getInstance();

            if(downloadHelper != null) {
                int status = downloadHelper.requestDownloadStatus(mId);

                if(status == DownloadHelper.STATUS_PAUSED
                        || status == DownloadHelper.STATUS_PENDING
                        || status == DownloadHelper.STATUS_RUNNING) {
                    result = true;
                }
            }
        }
        
        return result;
    }

    /**
     * Returns true when nothing had to be deleted from disk. For a finished or broken download the
     * file is deleted first and the scheduler record removed only if that succeeds, so a file that
     * cannot be written or deleted keeps its record and the call returns false. For unfinished or
     * missing files only the scheduler record is removed.
     */
    public boolean deleteDownload() {
        boolean result = true;

        if(isDownloaded() || isDownloadBroken()) {
            File file = new File(mFilePath);

            if(file.canWrite()) {
                result = file.delete();

                if(result) {
                    DownloadScheduler scheduler = DownloadScheduler.getInstance();

                    if(scheduler != null) {
                        scheduler.deleteDownload(getId());
                    }
                }
            } else {
                result = false;
            }
        } else {
            DownloadScheduler scheduler = DownloadScheduler.getInstance();

            if(scheduler != null) {
                scheduler.deleteDownload(getId());
            }
        }

        return result;
    }

    /**
     * The null check comes before new File; each call evaluates isDownloaded twice, once here and
     * once inside isDownloadInProgress.
     */
    public boolean isDownloadBroken() {
        return mFilePath != null && new File(mFilePath).exists()
                && !isDownloaded() && !isDownloadInProgress();
    }
    
    /**
     * Null parts are skipped, so generateId(null, p) equals generateId("", p), and with no
     * separator between the parts, "ab" plus "c" and "a" plus "bc" give the same id.
     */
    public static long generateId(String url, String filePath) {
        StringBuilder resultStringBuidler = new StringBuilder();
        long result;
        
        if(url != null) {
            resultStringBuidler.append(url);
        }
        
        if(filePath != null) {
            resultStringBuidler.append(filePath);
        }
        
        result = getLongFromString(resultStringBuidler.toString());
        
        return result;
    }
    
    /**
     * Same recurrence as String.hashCode but seeded with 3 and kept in a long, which wraps on
     * overflow. Example: "ab" gives (3*31 + 97)*31 + 98 = 190*31 + 98 = 5988.
     */
    private static long getLongFromString(String param) {
        long result = 3;
        long length = param.length();

        for(int i = 0; i < length; i++) {
            result = result * 31 + param.charAt(i);
        }

        return result;
    }

    public long getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Last segment of the file path, or null when there is no path.
     */
    public String getFileName() {
        String retrievedFilePath = getFilePath();
        String retrievedFileName = (retrievedFilePath != null ? new File(retrievedFilePath).getName() : null);
        return retrievedFileName;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public long getSecondaryId() {
        return mSecondaryId;
    }

    public void setSecondaryId(long secondaryId) {
        mSecondaryId = secondaryId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ID: ").append(getId()).append(" Secondary ID: ").append(getSecondaryId())
               .append(" URL: ").append(getUrl()).append(" File path: ").append(getFilePath())
               .append(" Status: ").append(getStatus());

        return builder.toString();
    }


    /**
     * Fields are filled only by readFromParcel, so the URL is not passed through
     * getHttpConnectionString again.
     */
    public DownloadInfo(Parcel parcel) throws IllegalArgumentException
    {
        readFromParcel(parcel);
    }



    @Override
    public int describeContents() {
        return 0;
    }



    /**
     * The order here must match readFromParcel exactly: id, secondary id, URL, path, status.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeLong(getSecondaryId());
        dest.writeString(getUrl());
        dest.writeString(getFilePath());
        dest.writeInt(getStatus());
    }

    public void readFromParcel(Parcel parcel)
    {
        this.mId = parcel.readLong();
        setSecondaryId(parcel.readLong());
        setUrl(parcel.readString());
        setFilePath(parcel.readString());
        setStatus(parcel.readInt());
    }

    /**
     * Returns null for null input; arraycopy checks each element's type at run time, so an element
     * that is not a DownloadInfo makes it throw ArrayStoreException.
     */
    public static DownloadInfo[] toDownloadInfo(Parcelable[] parcels) {
        DownloadInfo[] result = null;

        if (parcels != null) {
            result = new DownloadInfo[parcels.length];
            System.arraycopy(parcels, 0, result, 0, parcels.length);
        }

        return result;
    }
}
