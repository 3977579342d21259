/*
 * Opens media_info.db and defines its three tables: last watched media, recommended media, and
 * recommendation images linked by recommendation id and type. Any version change drops every table
 * and recreates it empty. tableExists is what the provider uses to validate table names taken from
 * URIs.
 */
package com.calvezo.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvezo.util.Log;

/**
 * Creates and updates a database.
 */
public class MediaInfoSQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = MediaInfoSQLiteHelper.class.getName();

    public static final String DATABASE_NAME = "media_info.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which discards all stored
     * data.
     */
    public static final int DATABASE_VERSION = 8;

    public MediaInfoSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(lastWatchedMediaCreateQuery());
        db.execSQL(recommendedMediaCreateQuery());
        db.execSQL(recommendedImagesCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ". Old data will be destroyed!");
        db.execSQL("DROP TABLE IF EXISTS last_watched_media");
        db.execSQL("DROP TABLE IF EXISTS recommended_media");
        db.execSQL("DROP TABLE IF EXISTS recommended_media_images");
        onCreate(db);
    }

    /**
     * A null or closed database throws, and a null name gives false. The name is bound as an
     * argument and must match a table exactly, so views and indexes do not count.
     */
    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        boolean exists = false;
        if (database == null || !database.isOpen()) {
            throw new IllegalArgumentException("Database is not specified or is closed!");
        }
        if (tableName == null) {
            return false;
        }
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?;", new String[]{tableName});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }

        return exists;
    }

    private static String lastWatchedMediaCreateQuery() {
        // The composite key with ON CONFLICT REPLACE means inserting an existing _id and type pair
        // overwrites that row, while the same _id with another type is a separate row.
        return " CREATE TABLE last_watched_media (_id TEXT NOT NULL,   image_uri TEXT,   title TEXT NOT NULL,   description TEXT,   type TEXT,   app_resource_uri TEXT NOT NULL,   duration INTEGER NOT NULL,   time_watched INTEGER NOT NULL,  PRIMARY KEY (_id, type) ON CONFLICT REPLACE);";
    }

    private static String recommendedMediaCreateQuery() {
        // The type column is nullable, and in SQLite NULLs in a non-integer primary key are
        // distinct, so rows with the same _id and a NULL type are not replaced.
        return " CREATE TABLE recommended_media (_id TEXT NOT NULL,  title TEXT NOT NULL,  description TEXT,  type TEXT,  web_resource_uri TEXT NOT NULL,  app_resource_uri TEXT NOT NULL,  PRIMARY KEY (_id, type)  ON CONFLICT REPLACE);";
    }

    private static String recommendedImagesCreateQuery() {
        // Images carry their own autoincrement key and link to a recommendation only through
        // recommendation_id and recommendation_type. There is no foreign key, so they have to be
        // deleted separately.
        return " CREATE TABLE recommended_media_images (_id INTEGER PRIMARY KEY AUTOINCREMENT,  recommendation_id TEXT NOT NULL,  recommendation_type TEXT,  resource_uri TEXT NOT NULL,  width INTEGER NOT NULL,  height INTEGER NOT NULL);";
    }
}
