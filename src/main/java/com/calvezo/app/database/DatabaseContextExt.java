/*
 * Gives database helpers a Context whose database paths can point at external storage. A name that
 * is a full path under the external storage directory becomes the file itself, with ".db" added if
 * missing and parent folders created. Any other name goes to the base context's default database
 * folder. openOrCreateDatabase goes through the same path lookup, so both ways of opening a
 * database pick the same file.
 */
package com.calvezo.app.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.calvezo.util.Log;

import java.io.File;

@SuppressWarnings("deprecation")
public class DatabaseContextExt extends ContextWrapper {
    private static final String LOG_TAG = "DatabaseContextExt";

    public DatabaseContextExt(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        File result = null;
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Both checks are needed so that the bare external storage directory path does not count
        // as a database file. A path must contain the directory and be longer than it.
        if(name.contains(externalStoragePath) && name.length() > externalStoragePath.length()) {
            //get db file on external storage
            if(!name.endsWith(".db"))
                name = name + ".db";
            result = new File(name);
            // The parent folders are created before SQLite opens the file, because opening a file
            // in a folder that does not exist fails.
            if(!result.getParentFile().exists()) {
                result.getParentFile().mkdirs();
            }
            Log.d(LOG_TAG, "Creating database " + result.getName() + " at " + result.getParentFile().getAbsolutePath());
        } else {
            //get default db file
            Log.d(LOG_TAG, "Creating database " + name + " at default location.");
            result = super.getDatabasePath(name);
        }
        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Going through getDatabasePath here is what lets external paths work for callers that
        // open databases by name.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
