package com.calvezo.app.localrecordings;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.User;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One downloaded recording of one user, kept by DvrDatabaseHelper so that the recording can be
 * listed and its file found again after the server has dropped it.
 */
@DatabaseTable(tableName = "dvr")
public class DvrDatabaseRecord {
    public static final String COLUMN_ID          = "_id";
    public static final String COLUMN_USER_LOGIN  = "user_login";
    public static final String COLUMN_CHANNEL_ID  = "channel_id";
    public static final String COLUMN_TITLE       = "title";
    public static final String COLUMN_START_TIME  = "start_time";
    public static final String COLUMN_DURATION    = "duration";
    public static final String COLUMN_DOWNLOAD_URL = "download_url";

    /**
     * The Dvr's id is the primary key, so there is one row per recording.
     */
    @DatabaseField(id = true, columnName = COLUMN_ID)
    private int mId;

    @DatabaseField(dataType = DataType.STRING, canBeNull = true, columnName = COLUMN_USER_LOGIN)
    private String mUserLogin;

    @DatabaseField(dataType = DataType.INTEGER, columnName = COLUMN_CHANNEL_ID)
    private int mChannelId;

    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_TITLE)
    private String mTitle;

    /**
     * The server's start time: Dvr keeps it shifted onto the local clock and shifts it again when
     * it is rebuilt from this record, so the shift is undone here to rebuild the same file name.
     */
    @DatabaseField(dataType = DataType.LONG, columnName = COLUMN_START_TIME)
    private long mStartTime;

    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_DURATION)
    private String mDuration;

    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_DOWNLOAD_URL)
    private String mDownloadUrl;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public DvrDatabaseRecord() {
    }

    public DvrDatabaseRecord(User user, Dvr dvr) {
        mId = dvr.getId();
        // Keeps an MD5 of the user's e-mail rather than the e-mail itself. It is null when there
        // is no user, so such a row belongs to no login.
        mUserLogin = user != null ? API.md5(user.getEmail()) : null;
        mChannelId = dvr.getChannelId();
        mTitle = dvr.getTitle();
        // Example: with a diff of 30, a Dvr start of 970 is stored as 1000.
        mStartTime = dvr.getStartTime() + Session.getDiffTime();
        mDuration = dvr.getDuration();
        mDownloadUrl = dvr.getDownloadUrl();
    }

    public int getId() {
        return mId;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }
}
