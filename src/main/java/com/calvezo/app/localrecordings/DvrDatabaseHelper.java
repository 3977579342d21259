/*
 * Keeps an ORMLite SQLite database of recording metadata on external storage and turns its rows
 * back into Dvr objects. getInstance hands out one shared helper: it drops it when the SD card is
 * unavailable, and closes and recreates it when the database file can no longer be read, so
 * callers must handle a null result. addDvr and removeDvr build a DvrDatabaseRecord from a User
 * and a Dvr and write or delete it through a lazily created DAO. getDvrList reads one user's
 * records and skips ids the caller already holds. close clears the cached DAO so the next use
 * fetches a fresh one.
 */
package com.calvezo.app.localrecordings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.User;
import com.calvezo.app.database.DatabaseContextExt;
import com.calvezo.app.util.support.SupportUtils;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DvrDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String   LOG_TAG               = DvrDatabaseHelper.class.getName();
    /**
     * Computed once, when the class is loaded, as an absolute path under external public storage;
     * CalveZoTV.getInstance() must already be available by then.
     */
    private static final String   DATABASE_NAME         = getDatabasePath();
    private static final int      DATABASE_VERSION      = 1;
    /**
     * Shared instance; it is volatile so the double-checked locking in getInstance sees a fully
     * built helper across threads.
     */
    private static volatile DvrDatabaseHelper mInstance           = null;

    /**
     * Cached DAO, created on first use by getContentDao and reset to null by close.
     */
    private volatile Dao<DvrDatabaseRecord, Integer> mContentDao         = null;

    //----------------------------------------------------------------------------------------------
    private DvrDatabaseHelper(Context context) {
        // The database name passed here is an absolute file path, and the helper is given a
        // DatabaseContextExt built from the caller's context.
        super(new DatabaseContextExt(context), DATABASE_NAME, null, DATABASE_VERSION);
    }

    //----------------------------------------------------------------------------------------------
    public static DvrDatabaseHelper getInstance(Context context) {
        // Copies the volatile field into a local so the checks below all work on one value.
        DvrDatabaseHelper mInstance = DvrDatabaseHelper.mInstance;
        // Without an SD card the shared instance is forgotten and null is returned, so the next
        // call made with the card present builds a new helper.
        if (!FileUtils.isSdCardAvailable()) {
            // need to reset instance in case SD card is available
            DvrDatabaseHelper.mInstance = null;
            mInstance = null;
        } else {
            // the database file may become unavailable, so it has to be reinitialized
            if (null != mInstance && !isDatabaseExist()) {
                // Closing also clears the cached DAO before the stale helper is discarded.
                mInstance.close();
                DvrDatabaseHelper.mInstance = null;
                mInstance = null;
            }

            // should initialize database only if sd card is available to avoid crashes
            if (null == mInstance) {
                // The second check under the class lock means only one thread constructs the
                // helper when several callers reach this point at once.
                synchronized (DvrDatabaseHelper.class) {
                    mInstance = DvrDatabaseHelper.mInstance;
                    if (null == mInstance) {
                        mInstance = new DvrDatabaseHelper(context);
                        DvrDatabaseHelper.mInstance = mInstance;
                    }
                }
            }
        }

        // Null only when FileUtils reports no SD card.
        return mInstance;
    }

    /**
     * Returns false only when the database path lies under the external storage directory and that
     * file is missing or unreadable; any other path counts as existing.
     */
    private static boolean isDatabaseExist() {
        boolean result = true;
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // For example, with storage at /storage/emulated/0 and the database at
        // /storage/emulated/0/.<package>/recordings_meta/local_dvr.db, the path contains the
        // storage root and is longer than it, so the file itself is checked.
        if (!DATABASE_NAME.contains(sdCardPath)
                || DATABASE_NAME.length() <= sdCardPath.length()) {
            // database isn't on SD card
            result = true;
        } else {
            // here is database on SD card - we should verify it existence
            String databasePath = DATABASE_NAME;
            File databaseFile = new File(databasePath);
            // Both checks are needed, since a removed card can fail either one.
            if (databaseFile.exists() && databaseFile.canRead()) {
                // everything is Ok - database exists and is readable
                result = true;
            } else {
                // it seems that SD card was removed
                result = false;
            }
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    private static String getDatabasePath() {
        // Builds a hidden folder named after the app package, with a recordings_meta folder inside
        // it, in the public external storage directory; mkdirs does nothing if the folders already
        // exist.
        File outputFile = Environment.getExternalStoragePublicDirectory(
                    "."+CalveZoTV.getInstance().getPackageName()+ File.separator + "recordings_meta");
        outputFile.mkdirs();
            
        // This absolute path becomes DATABASE_NAME.
        return new File(outputFile, "local_dvr.db").getAbsolutePath();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Creates the DvrDatabaseRecord table on first open; a SQLException is only logged, so
            // the helper stays usable but the table is absent.
            TableUtils.createTable(connectionSource, DvrDatabaseRecord.class);
            Log.d(LOG_TAG, "Database " + DATABASE_NAME + " has been created successfully.");
            // When SupportUtils.isBlackberry() holds, FileUtils.setFilePermissions is also applied
            // to the folder that holds the database.
            if (SupportUtils.isBlackberry()) {
                FileUtils.setFilePermissions(new File(DATABASE_NAME).getParentFile(),
                        true, true, true, true, false);
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to create database " + DATABASE_NAME + "!", e);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVer, int newVer) {
    }

    //----------------------------------------------------------------------------------------------
    private Dao<DvrDatabaseRecord, Integer> getContentDao() throws SQLException {
        // getDao runs once for each open helper; because close nulls the field, a helper that is
        // used again after close fetches the DAO anew.
        if (null == mContentDao) {
            mContentDao = getDao(DvrDatabaseRecord.class);
        }

        return mContentDao;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void close() {
        // Closes the underlying connection first and then drops the DAO that belonged to it.
        super.close();
        mContentDao = null;
    }

    //----------------------------------------------------------------------------------------------
    public boolean addDvr(User user, Dvr dvr) {
        // Returns true only when createOrUpdate reports at least one changed row. A null dvr
        // returns false without logging, and a SQLException is printed and also gives false.
        boolean result = false;

        if (null != dvr) {
            // createOrUpdate inserts the record or, if a row with the same id exists, updates it.
            DvrDatabaseRecord record = new DvrDatabaseRecord(user, dvr);
            try {
                if (0 < getContentDao().createOrUpdate(record).getNumLinesChanged()) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (result) {
                Log.d(LOG_TAG, "DVR " + dvr.getTitle() + " has been added to local"
                        + " database successfully.");
            } else {
                Log.d(LOG_TAG, "DVR " + dvr.getTitle() + ". Failed to add DVR"
                        + " to local database.");
            }
        }

        return result;
    }

    /**
     * Removes the DVR for the given {@link User} in the local database.
     * @param user the {@link User} whose DVR would be removed.
     * @param dvr the {@link Dvr} to remove
     * @return false if there was a error while removing the DVR from the database, true if the DVR
     *         was successfully removed.
     */
    public boolean removeDvr(User user, Dvr dvr) {
        // A null dvr, zero deleted rows or a SQLException each give false.
        boolean success = false;
        if (null != dvr) {
            // ORMLite's delete(T) matches by id, so only the id of this freshly built record
            // decides which row goes.
            DvrDatabaseRecord dvrToRemove = new DvrDatabaseRecord(user, dvr);

            try {
                success = getContentDao().delete(dvrToRemove) > 0;
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (success) {
                Log.d(LOG_TAG, "DVR " + dvr.getTitle() + " has been deleted from local database" +
                        " successfully.");
            } else {
                Log.d(LOG_TAG, "DVR " + dvr.getTitle() + ". Failed to delete DVR" +
                        " from local database.");
            }
        }
        return success;
    }

    //----------------------------------------------------------------------------------------------
    public List<Dvr> getDvrList(User user, Dvr[] allDvr) {
        // Always returns a list, empty when nothing matches or the query fails.
        List<Dvr> result = new ArrayList<Dvr>();
        // Ids of recordings the caller already holds; a null allDvr array or null entries add
        // nothing.
        List<Integer> excludeDvrIds = new ArrayList<Integer>();

        if (null != allDvr) {
            for (Dvr dvr : allDvr) {
                if (null != dvr) {
                    excludeDvrIds.add(dvr.getId());
                }
            }
        }

        try {
            QueryBuilder<DvrDatabaseRecord, Integer> queryBuilder = getContentDao().queryBuilder();
            // Rows are matched by the MD5 of the user's email; with a null user, null is passed as
            // the compared value.
            Where<DvrDatabaseRecord, Integer> where = queryBuilder.where().eq("user_login",
                        user != null ? API.md5(user.getEmail()) : null);

            // The exclusion is added only when ids exist: with allDvr ids 5 and 9, the query keeps
            // this user's rows whose _id is neither 5 nor 9.
            if (0 < excludeDvrIds.size()) {
                where.and().notIn("_id", excludeDvrIds);
            }

            // Ascending order, so the earliest recording comes first.
            queryBuilder.orderBy("start_time", true);
            PreparedQuery<DvrDatabaseRecord> query = queryBuilder.prepare();
            List<DvrDatabaseRecord> records = getContentDao().query(query);
            for (DvrDatabaseRecord record : records) {
                // Each row becomes a Dvr with status RECORDED, null as its seventh argument and
                // the stored download URL, and setLocal(true) marks it as coming from this
                // database.
                Dvr dvr = new Dvr(record.getId(), record.getChannelId(), record.getTitle(),
                        record.getStartTime(), record.getDuration(),
                        Dvr.Status.RECORDED.getCode(), null, record.getDownloadUrl());
                dvr.setLocal(true);
                result.add(dvr);
            }

        } catch (SQLException e) {
            // The exception is printed and the list built so far is returned, which is usually
            // empty.
            e.printStackTrace();
        }

        return result;
    }
}
