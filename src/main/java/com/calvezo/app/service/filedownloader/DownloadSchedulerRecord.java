/*
 * Maps one row of the download table through OrmLite annotations and exposes the column names as
 * constants for DownloadScheduler's query builders. A record is built from a DownloadInfo when
 * saved and turned back into one when read, and its modification time drives the ordering of every
 * scheduler query.
 */
package com.calvezo.app.service.filedownloader;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "download")
public class DownloadSchedulerRecord {
  public static final String COLUMN_ID        = "_id";
  public static final String COLUMN_URL       = "url";
  public static final String COLUMN_FILE_PATH = "file_path";
  public static final String COLUMN_STATUS    = "status";
  public static final String COLUMN_SECONDARY_ID = "secondary_id";
  public static final String COLUMN_MODIFICATION_TIME = "modification_time";
  
  /**
   * _id is the primary key, so createOrUpdate replaces the row holding the same id.
   */
  @DatabaseField(id = true, columnName = COLUMN_ID)
  private long mId;
  
  @DatabaseField(dataType = DataType.STRING, canBeNull = true, columnName = COLUMN_URL)
  private String mUrl;
  
  /**
   * file_path, status and secondary_id are NOT NULL, so a null file path makes the insert fail.
   */
  @DatabaseField(dataType = DataType.STRING, canBeNull = false, columnName = COLUMN_FILE_PATH)
  private String mFilePath;
  
  @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, columnName = COLUMN_STATUS)
  private int mStatus;
  
  @DatabaseField(dataType = DataType.LONG, canBeNull = false, columnName = COLUMN_SECONDARY_ID)
  private long mSecondaryId;
  
  /**
   * Has no accessor; records built through the field constructor get the current time in
   * milliseconds, and the no-argument constructor leaves it 0 until OrmLite fills it from the row.
   */
  @DatabaseField(dataType = DataType.LONG, columnName = COLUMN_MODIFICATION_TIME)
  private long mModificationTime;

  /**
   * Needed by OrmLite to instantiate records when reading rows.
   */
  public DownloadSchedulerRecord() {
  }
  
  public DownloadSchedulerRecord(long id, long secondaryId, String url, String filePath, int status) {
    mId = id;
    mSecondaryId = secondaryId;
    mUrl = url;
    mFilePath = filePath;
    mStatus = status;
    mModificationTime = new Date().getTime();
  }
  
  public DownloadSchedulerRecord(DownloadInfo downloadInfo) {
    // Copies every stored field except the modification time, which the delegated constructor sets
    // to now, so each save refreshes it.
    this(downloadInfo.getId(), downloadInfo.getSecondaryId(), downloadInfo.getUrl(), downloadInfo.getFilePath(), downloadInfo.getStatus());
  }

  public long getId() {
    return mId;
  }

  public void setId(int id) {
    mId = id;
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
}
