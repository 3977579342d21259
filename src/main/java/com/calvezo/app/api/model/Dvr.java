/*
 * Models one DVR recording from the server and its local download. The constructor maps the
 * numeric status to the Status enum and converts the start time from the server clock to the
 * device clock via Session. It also builds a DownloadInfo whose path comes from the recording's
 * id, title, start time, download URL and the current user. deleteDownload removes the downloaded
 * file through DownloadInfo and then the row in DvrDatabaseHelper, and DvrStartTimeComparator
 * orders recordings newest first.
 */
package com.calvezo.app.api.model;

import android.content.Context;
import android.os.Environment;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.localrecordings.DvrDatabaseHelper;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadInfo;
import com.calvezo.util.FileUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public final class Dvr {

    private static final int STATUS_CODE_UNKNOWN = -1;
    private static final int STATUS_CODE_QUEUED = 0;
    private static final int STATUS_CODE_ACCEPTED = 1;
    private static final int STATUS_CODE_RECORDING = 2;
    private static final int STATUS_CODE_RECORDED = 3;
    private static final int STATUS_CODE_FAILED_EXPIRED = 4;
    private static final int STATUS_CODE_FAILED_STREAM_NOT_FOUND = 5;
    private static final int STATUS_CODE_FAILED_FTP_UPLOAD = 8;

    /**
     * Ties each server status code to a string resource, and the three failure kinds share one
     * title.
     */
    public enum Status {
        UNKNOWN(STATUS_CODE_UNKNOWN, R.string.record_status_unknown),
        QUEUED(STATUS_CODE_QUEUED, R.string.record_status_queued),
        ACCEPTED(STATUS_CODE_ACCEPTED, R.string.record_status_accepted),
        RECORDING(STATUS_CODE_RECORDING, R.string.record_status_recording),
        RECORDED(STATUS_CODE_RECORDED, R.string.record_status_recorded),
        FAILED_EXPIRED(STATUS_CODE_FAILED_EXPIRED, R.string.record_status_failed),
        FAILED_STREAM_NOT_FOUND(STATUS_CODE_FAILED_STREAM_NOT_FOUND, R.string.record_status_failed),
        FAILED_FTP_UPLOAD(STATUS_CODE_FAILED_FTP_UPLOAD, R.string.record_status_failed);

        private final int mCode;
        private final int mTitleId;

        Status(int value, int titleId) {
            mCode = value;
            mTitleId = titleId;
        }

        public int getCode() {
            return mCode;
        }

        public int getTitle() {
            return mTitleId;
        }

        public String getTitle(Context context) {
            return context == null ? null : context.getString(mTitleId);
        }

        public static Status findByCode(int code) {
            // Codes without a match, such as 6 or 7, fall back to UNKNOWN.
            Status result = UNKNOWN;
            Status[] statuses = Status.values();
            for (Status status : statuses) {
                if (status.getCode() == code) {
                    result = status;
                    break;
                }
            }
            return result;
        }
    }

    private int mId = 0;
    private int mChannelId = 0;
    private String mTitle = null;
    private long mStartTime = 0;
    private String mDuration = null;
    /**
     * Final and fixed by the constructor, with no setter.
     */
    private final Status mStatus;
    private String mStreamUrl = null;
    private String mDownloadUrl = null;

    /**
     * Built once in the constructor, so later setId, setTitle or setStarttime calls do not move
     * its file path.
     */
    private DownloadInfo downloadInfo;
    /**
     * Defaults to false and changes only through setLocal.
     */
    private boolean mLocal;

    public Dvr(int id, int channel_id, String title, long startTime, String duration, int status_code, String streamUrl, String download_url) {
        this.mId = id;
        this.mChannelId = channel_id;
        this.mTitle = title;
        // Session.getDiffTime is server time minus device time, so subtracting it moves the start
        // onto the device clock. With the server 30 seconds ahead, a start of 1000 becomes 970.
        this.mStartTime = startTime - Session.getDiffTime();
        this.mDuration = duration;
        this.mStatus = Status.findByCode(status_code);
        this.mStreamUrl = streamUrl;
        this.mDownloadUrl = download_url;
        // Must stay after the field assignments, because the path is built from id, title, start
        // time and download URL.
        this.downloadInfo = new DownloadInfo(mDownloadUrl, getDownloadFilePath());
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getChannelId() {
        return mChannelId;
    }    
    
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String name) {
        this.mTitle = name;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStarttime(long time) {
        this.mStartTime = time;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }
    
	public String getStarttimeString() {
		long stime = getStartTime();
		// The start time is in seconds, so it is scaled to milliseconds. The fields come from the
		// device's default time zone, giving day.month.year hour:minute with zero padding.
		Date startTime = new Date(stime * 1000);
		Calendar cal = Calendar.getInstance();
		cal.setTime(startTime);

		// get the values for date of month 
		int dd = cal.get(Calendar.DATE);

		// get the values for month 
		int mm = cal.get(Calendar.MONTH) + 1;

		// get the values for year. 
		int yy = cal.get(Calendar.YEAR);

		// get the values for hour 
		int hh = cal.get(Calendar.HOUR_OF_DAY);

		// get the values for minute 
		int nn = cal.get(Calendar.MINUTE);

		// Formats the concatenated values into a date/timestamp
		String sStartTime = String.format(Locale.US, "%02d.%02d.%04d %02d:%02d", dd, mm, yy, hh, nn);

		return sStartTime;
	}

    public String getDuration() {
        return mDuration;
    }

    public Status getStatus() {
        return mStatus;
    }    
    
    public String getStreamUrl() {
        return mStreamUrl;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getDownloadFilePath() {
        String downloadDir = getDownloadDir();
        String fileName = getDownloadFileName();
        return new File(downloadDir, fileName).getAbsolutePath();
    }
    
    public String getDownloadFileName() {
        StringBuilder result = new StringBuilder();
        String prefix = "rec";
        // The name joins rec, the id, the lower-cased title and the formatted start time with
        // underscores.
        result.append(prefix).append('_').append(getId()).append('_').append(getTitle().toLowerCase()).append('_').append(getStarttimeString());
        
		String fileExtension = DownloadHelper.getFileExtensionByUrl(getDownloadUrl());
		// The extension from the download URL is added only when the helper returns a non-empty
		// one.
		if (fileExtension != null && fileExtension.length() > 0) {
			result.append('.').append(fileExtension);
		}
		
        // Spaces, including the one inside the formatted start time, become underscores before
        // FileUtils.verifyFileName sees the name.
        String s = FileUtils.verifyFileName(result.toString().replace(' ', '_'));
        return s;
    }
    
    public static String getDownloadDir() {
        StringBuilder result = new StringBuilder();
        // The result is external storage, then the package name, then recordings, plus a folder
        // named by API.md5 of the logged-in user's email, so each account gets its own directory.
        // With no user, that level is left out.
        String storage_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String sep = File.separator;
        
        result.append(storage_dir);
        result.append(sep);
        result.append(CalveZoTV.getInstance().getPackageName());
        result.append(sep);
        result.append("recordings");

        String user_md5 = getCurrentUserLoginMd5();
        if (user_md5 != null) {
            result.append(sep);
            result.append(user_md5);
        }

        return result.toString();
    }
    
    private static String getCurrentUserLoginMd5() {
        String result = null;
        User currentUser = API.getInstance().getUser();
        if(currentUser != null) {
            result = API.md5(currentUser.getEmail());
        }
        return result;
    }
    
    public boolean deleteDownload() {
        // With no DownloadInfo, the deletion counts as done. The database row is removed only when
        // deleting the download reported success.
        boolean result = true;
        if(downloadInfo != null) {
            result = downloadInfo.deleteDownload();
        }
        if (result) {
            DvrDatabaseHelper dvrDatabaseHelper = DvrDatabaseHelper.getInstance(CalveZoTV.getInstance());
            if(dvrDatabaseHelper != null) {
                dvrDatabaseHelper.removeDvr(API.getInstance().getUser(), this);
            }
        }
        return result;
    }
    
	public static class DvrStartTimeComparator implements Comparator<Dvr> {
		@Override
		public int compare(Dvr lhs, Dvr rhs) {
			Long t0 = lhs.getStartTime();
			// Compares rhs to lhs, reversing the natural order so later start times sort first;
			// starts 100 and 200 sort as 200, 100.
			return Long.valueOf(rhs.getStartTime()).compareTo(t0);
		}
	}

    public boolean isLocal() {
        return mLocal;
    }

    public void setLocal(boolean local) {
        this.mLocal = local;
    }
}
