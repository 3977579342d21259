/*
 * Keeps a record of each download in an SQLite database stored in a hidden folder on public
 * external storage, through an OrmLite helper that callers reach only via the lazily built
 * singleton from getInstance. Callers write records with addOrUpdateDownload, read them back as
 * DownloadInfo lists filtered by status or by primary or secondary id, pick the next record to run
 * with getNextDownload, and delete by id. Every list query goes through the private
 * getDownloadInfoList(Where) overload, which orders results by modification time, oldest first.
 * Listeners in a static list hear of successful writes whose status is 3, 0 or -1. getInstance
 * returns null whenever the SD card is unavailable, so callers must check for it.
 */
package com.calvezo.app.service.filedownloader;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.database.DatabaseContextExt;
import com.calvezo.app.util.support.SupportUtils;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadScheduler extends OrmLiteSqliteOpenHelper {
  /**
   * Raising this makes the helper run onUpgrade on an existing file; going to 2 rewrites the
   * stored ids.
   */
  private static final int DATABASE_VERSION = 2;

  /**
   * Computed once at class load, which also creates the directory, so the helper receives an
   * absolute file path rather than a bare database name.
   */
  private static final String DATABASE_NAME = getDatabasePath();
  private static final String TAG = DownloadScheduler.class.getName();
  
  /**
   * Volatile so that the double-checked locking in getInstance publishes a fully constructed
   * helper to other threads.
   */
  private static volatile DownloadScheduler mInstance = null;
  
  /**
   * Cached DAO, reset by close so that a rebuilt or reopened helper fetches it again.
   */
  private volatile Dao<DownloadSchedulerRecord, Integer> mContentDao = null; 
  
  // Static: getInstance builds a new instance while the file does not exist yet (before the first
  // query), and the listeners registered on the earlier one must still hear of changes.
  private static List<IDownloadStateListener> mDownloadStateListeners = new CopyOnWriteArrayList<IDownloadStateListener>();

  private DownloadScheduler() {
    super(new DatabaseContextExt(CalveZoTV.getInstance()), DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * With no SD card it closes any open helper and returns null. With a card, a helper whose
   * database file has vanished or become unreadable is closed and dropped, then a new one is built
   * under the class lock; the second read of mInstance inside the lock stops two threads from each
   * building a helper. Work is done on the local tmpInstance so the value returned is the one that
   * was checked.
   */
  public static DownloadScheduler getInstance() {
    DownloadScheduler tmpInstance = mInstance;

    // No instance while the SD card is unavailable
    if (!FileUtils.isSdCardAvailable()) {
      if (tmpInstance != null) {
        tmpInstance.close();
      }
      tmpInstance = mInstance = null;
    } else {
      if (tmpInstance != null && !isDatabaseExist()) {
        tmpInstance.close();
        tmpInstance = mInstance = null;
      }

      if (tmpInstance == null) {
        synchronized (DownloadScheduler.class) {
          tmpInstance = mInstance;
          if (tmpInstance == null) {
            tmpInstance = mInstance = new DownloadScheduler();
          }
        }
      }
    }

    return tmpInstance;
  }

  private static String getDatabasePath() {
    final CalveZoTV application = CalveZoTV.getInstance();
    // The folder name starts with a dot, giving a path like <public storage>/.<package
    // name>/downloads_meta, with downloads.db placed inside it.
    final File dbDir = Environment.getExternalStoragePublicDirectory("." + application.getPackageName() + File.separator + "downloads_meta");
    dbDir.mkdirs();
    File dbPath = new File(dbDir, "downloads.db");

    return dbPath.getAbsolutePath();
  }
  
  /**
   * Recomputes each stored id from its URL and file path with DownloadInfo.generateId and rewrites
   * the _id column where the two differ. Only records with status 4, 1, 2 or 3 are read, so others
   * keep their old ids. A failed update is logged and the loop moves on, so one bad record does
   * not stop the rest; linesChanged sums the row counts each update reports.
   */
  private void fixDownloadIds() {
    Log.d(TAG, ">>> Fixing download info records...");
    // Get records to be changed
    final List<DownloadInfo> downloadIds = getDownloadInfoList(Lists.newArrayList(4, 1, 2, 3));
    
    Log.d(TAG, "Download records to be fixed count: " + downloadIds.size());
    
    int linesChanged = 0;
    for (DownloadInfo info : downloadIds) {
      try {
        final long oldId = info.getId();
        final long newId = DownloadInfo.generateId(info.getUrl(), info.getFilePath());
        if (oldId == newId) {
          Log.d(TAG, "Download record's old and new ids are identical, skipping this record...");
          continue;
        }
        
        Log.d(TAG, "Updating download record's id from " + oldId + " to " + newId);
        final UpdateBuilder<DownloadSchedulerRecord, Integer> updateBuilder = getDownloadDao().updateBuilder();
        updateBuilder.updateColumnValue(DownloadSchedulerRecord.COLUMN_ID, newId);
        updateBuilder.where().eq(DownloadSchedulerRecord.COLUMN_ID, oldId);
        linesChanged += updateBuilder.update();
      } catch (SQLException sqlException) {
        Log.d(TAG, "Failed to fix id for download record with id: " + info.getId());
        sqlException.printStackTrace();
      }
    }
    Log.d(TAG, "<<< Done fixing download records. Records fixed: " + linesChanged);
  }

  // The file is only checked when the database lies below external storage
  private static boolean isDatabaseExist() {
    boolean result = true;

    String shortPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    // A path such as <external root>/.pkg/downloads_meta/downloads.db contains the root and is
    // longer than it, so the file is checked; any other path counts as existing.
    if (DATABASE_NAME.contains(shortPath) && DATABASE_NAME.length() > shortPath.length()) {
      String dir = DATABASE_NAME;
      File file = new File(dir);
      // Both existence and read access are required, so an unreadable file also makes getInstance
      // rebuild the helper.
      result = file.exists() && file.canRead(); 
    }

    return result;
  }

  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    try {
      // Creation errors are logged and not rethrown.
      TableUtils.createTable(connectionSource, DownloadSchedulerRecord.class);
      Log.d(TAG, "Database " + DATABASE_NAME + " has been created successfully.");
      
      if (SupportUtils.isBlackberry()) {
        // When the SupportUtils device check is true, the parent folder, downloads_meta, gets the
        // permission flags passed here.
        FileUtils.setFilePermissions(new File(DATABASE_NAME).getParentFile(), true, true, true, true, false);
      }
    } catch (SQLException e) {
      Log.e(TAG, "Failed to create database " + DATABASE_NAME + "!", e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    // Fix ids
    if (newVersion == 2) {
      fixDownloadIds();
    }
  }
  
  private Dao<DownloadSchedulerRecord, Integer> getDownloadDao() throws SQLException {
    if (mContentDao == null) {
      mContentDao = getDao(DownloadSchedulerRecord.class);
    }
    
    return mContentDao;
  }
  
  @Override
  public void close() {
    // The cached DAO is dropped after the connection closes so it is not reused against it.
    super.close();
    mContentDao = null;
  }
  
  /**
   * Builds a record stamped with the current time and inserts it, or replaces the row with the
   * same _id. Returns false for a null argument, on an SQL error, or when no row changed.
   * Listeners are told only when a row changed and the status is 3, 0 or -1; other statuses are
   * written without notice.
   */
  public boolean addOrUpdateDownload(DownloadInfo downloadInfo) {
    boolean result = false;
    
    if (downloadInfo != null) {
      final DownloadSchedulerRecord schedulerRecord = new DownloadSchedulerRecord(downloadInfo);
      
      try {
        if (getDownloadDao().createOrUpdate(schedulerRecord).getNumLinesChanged() > 0) {
          result = true;
        } else {
          result = false;
        }
        
        // Notify listeners about state change
        if (result) {
          if (downloadInfo.getStatus() == 3 || 
              downloadInfo.getStatus() == 0 || 
              downloadInfo.getStatus() == -1) {
            notifyDownloadStateListeners(downloadInfo);
          }
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      
      if (result) {
        Log.d(TAG, "Download ID: " + schedulerRecord.getId() + " has been added to database successfully.");
      } else {
        Log.d(TAG, "Download ID: " + schedulerRecord.getId() + ". Failed to add download to database.");
      }
    }
    
    return result;
  }
  
  /**
   * Shared query path for all list lookups: a null where returns the whole table, and rows come
   * oldest modification time first. On an SQL error the trace is printed and an empty list is
   * returned.
   */
  private List<DownloadInfo> getDownloadInfoList(Where<DownloadSchedulerRecord, Integer> where) {
    final List<DownloadInfo> result = new ArrayList<DownloadInfo>();
    
    try {
      final QueryBuilder<DownloadSchedulerRecord, Integer> queryBuilder = getDownloadDao().queryBuilder();
      if (where != null) {
        queryBuilder.setWhere(where);
      }
      queryBuilder.orderBy(DownloadSchedulerRecord.COLUMN_MODIFICATION_TIME, true);

      final PreparedQuery<DownloadSchedulerRecord> preparedQuery = queryBuilder.prepare();
      for (DownloadSchedulerRecord record : getDownloadDao().query(preparedQuery)) {
        final DownloadInfo downloadInfo = new DownloadInfo(record);
        result.add(downloadInfo);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  /**
   * An empty status list means no filter, so every record is returned; a null list throws
   * NullPointerException from the precondition.
   */
  public List<DownloadInfo> getDownloadInfoList(List<Integer> downloadStatusList) {
    Preconditions.checkNotNull(downloadStatusList, "Status list may not be null");
    
    List<DownloadInfo> result = new ArrayList<DownloadInfo>();
    
    try {
      QueryBuilder<DownloadSchedulerRecord, Integer> queryBuilder = getDownloadDao().queryBuilder();
      Where<DownloadSchedulerRecord, Integer> where = 
          downloadStatusList.size() > 0 ? queryBuilder.where().in(DownloadSchedulerRecord.COLUMN_STATUS, downloadStatusList) : null;
      
      result = getDownloadInfoList(where);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  public List<DownloadInfo> getDownloadInfoList(boolean activeDownloadsOnly) {
    List<DownloadInfo> result;
    if (activeDownloadsOnly) {
      // true filters on statuses 4, 1 and 2; false returns every record.
      List<Integer> downloadStatusList = Lists.newArrayList(4, 1, 2);
      result = getDownloadInfoList(downloadStatusList);
    } else {
      // The cast is needed because a bare null would match several overloads.
      result = getDownloadInfoList((Where<DownloadSchedulerRecord, Integer>) null);
    }
    
    return result;
  }
  
  public List<DownloadInfo> getDownloadInfoList(long[] downloadIds) {
    return getDownloadInfoList(downloadIds, false);
  }
  
  public List<DownloadInfo> getDownloadInfoList(long[] downloadIds, boolean secondaryId) {
    List<DownloadInfo> result = new ArrayList<DownloadInfo>();
    // A null array is treated as empty.
    final List<Long> ids = Longs.asList(downloadIds == null ? new long[] {} : downloadIds);
    
    try {
      QueryBuilder<DownloadSchedulerRecord, Integer> queryBuilder = getDownloadDao().queryBuilder();
      
      // secondaryId switches the match from _id to the secondary_id column.
      String columnId = secondaryId ? DownloadSchedulerRecord.COLUMN_SECONDARY_ID : DownloadSchedulerRecord.COLUMN_ID;
      Where<DownloadSchedulerRecord, Integer> where = queryBuilder.where().in(columnId, ids);
      
      result = getDownloadInfoList(where);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  /**
   * Matches the primary id only; true when at least one row was deleted, false when none matched
   * or on an SQL error. Listeners are not notified.
   */
  public boolean deleteDownload(long downloadId) {
    boolean result = false;
    
    try {
      DeleteBuilder<DownloadSchedulerRecord, Integer> deleteBuilder = getDownloadDao().deleteBuilder();
      deleteBuilder.where().eq(DownloadSchedulerRecord.COLUMN_ID, downloadId);
      if (deleteBuilder.delete() > 0) {
        result = true;
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  public DownloadInfo getDownloadInfo(long downloadId, boolean secondaryId) {
    List<DownloadInfo> downloadInfoList = getDownloadInfoList(new long[] { downloadId }, secondaryId);
    
    // When several records match, the one with the earliest modification time is returned; null
    // when none match.
    return downloadInfoList != null && downloadInfoList.size() > 0 ? downloadInfoList.get(0) : null;
  }
  
  public DownloadInfo getDownloadInfo(long downloadId) {
    return getDownloadInfo(downloadId, false);
  }
  
  /**
   * Picks one record with status 4 or 1. With filoMode true the sort is ascending by modification
   * time, so the earliest-modified record wins; false picks the latest. Returns null when none
   * qualifies or on an SQL error.
   */
  public DownloadInfo getNextDownload(boolean filoMode) {
    final List<Integer> statusList = new ArrayList<Integer>();
    statusList.add(4);
    statusList.add(1);

    DownloadInfo info = null;
    
    try {
      QueryBuilder<DownloadSchedulerRecord, Integer> queryBuilder = getDownloadDao().queryBuilder();
      queryBuilder.where().in(DownloadSchedulerRecord.COLUMN_STATUS, statusList);
      queryBuilder.orderBy(DownloadSchedulerRecord.COLUMN_MODIFICATION_TIME, filoMode);
      queryBuilder.limit(1L);
      
      final PreparedQuery<DownloadSchedulerRecord> preparedQuery = queryBuilder.prepare();
      final List<DownloadSchedulerRecord> result = getDownloadDao().query(preparedQuery);

      if (result.size() > 0) {
        DownloadSchedulerRecord schedulerRecord = result.get(0);
        info = new DownloadInfo(schedulerRecord);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    
    return info;
  }
  
  /**
   * Defaults to ascending order, which returns the earliest-modified record.
   */
  public DownloadInfo getNextDownload() {
    return getNextDownload(true);
  }
  
  private void notifyDownloadStateListeners(final DownloadInfo downloadInfo) {
    // Download threads notify while the screen adds and removes listeners on the UI thread, so
    // the list is copy-on-write.
    for (IDownloadStateListener listener : mDownloadStateListeners) {
      if (listener != null) {
        listener.downloadStateChanged(downloadInfo);
      }
    }
  }
  
  public void addDownloadStateListener(IDownloadStateListener stateListener) {
    // Nulls and duplicates are ignored, so each listener is called at most once per change.
    if (stateListener != null && !mDownloadStateListeners.contains(stateListener)) {
      mDownloadStateListeners.add(stateListener);
    }
  }
  
  public void removeDownloadStateListener(IDownloadStateListener stateListener) {
    // Because the list is static, a listener stays registered across helper rebuilds until it is
    // removed here.
    if (mDownloadStateListeners.contains(stateListener)) {
      mDownloadStateListeners.remove(stateListener);
    }
  }  
}
