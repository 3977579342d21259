package com.calvezo.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public abstract class FileUtils {

    private static final String TAG = Log.makeLogTag(FileUtils.class);

    /**
     * Simple method for remove reserved characters
     * 
     * @param fileName - input file path/name
     * @return - correct string
     */
    public static String verifyFileName(String fileName) {
        String resultFileName = null;
        if(fileName != null) { 
            String reservedChars = "|\\?*<\":>+[]'/";
            for (char ch : reservedChars.toCharArray()) {
                fileName = fileName.replace(ch, '_');
            }
            resultFileName = fileName;
        }
        return resultFileName;
    }

    public static boolean isSdCardAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the content is stored as a real filename then use it (file:// scheme). Otherwise query
     * the content resolver for the file's data column (content:// scheme)
     * @param context Application Context - for content resolver
     * @param uri The Uri of the file
     * @return The path to the file on disk
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        String uriPath = null;
        if(uri != null) {
            // For file URIs the path comes straight from the URI, with no lookup.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                uriPath = uri.getPath();

            } else if ("content".equalsIgnoreCase(uri.getScheme()) && context != null) {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    // The path stays null when the provider has no DATA column;
                    // only the first row is read.
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIndex >= 0 && cursor.moveToFirst()) {

                        // The stored DATA value is parsed as a URI, so a plain path yields itself
                        // as the path.
                        Uri result = Uri.parse(cursor.getString(dataIndex));

                        uriPath = result.getPath();
                    }

                    cursor.close();
                }
            }
        }
        return uriPath;
    }
    
    public static boolean setFilePermissions(File file, boolean recursive, boolean uReadPermission,
            boolean uWritePermission, boolean uExecutePermission, boolean ownerOnly) {
        boolean fFilePermissionsWasSetupCorrect;
        if(file == null) {
            fFilePermissionsWasSetupCorrect = false;
            Log.e(TAG, "The argument must not be null.");
        } else if(!file.exists()) {
            fFilePermissionsWasSetupCorrect = false;
            Log.e(TAG, "File does not exist. Nothing to set permissions to. Path: " + file.getPath());
        } else {
            // The && chain stops at the first failing call, leaving later permissions for this
            // file unchanged.
            fFilePermissionsWasSetupCorrect = file.setReadable(uReadPermission, ownerOnly) &&
                    file.setWritable(uWritePermission, ownerOnly) &&
                    file.setExecutable(uExecutePermission, ownerOnly);
    
            if(fFilePermissionsWasSetupCorrect == false) {
                Log.e(TAG, "Failed to set permissions for file. Path: " + file.getPath());
            } else {           
                if(file.isDirectory() && recursive) {
                    // listFiles can return null on an I/O error or when the directory cannot be
                    // read; that counts as a failure and no children are visited.
                    File[] listFiles = file.listFiles();
                    if (listFiles == null) {
                        fFilePermissionsWasSetupCorrect = false;
                        Log.e(TAG, "Failed to list files of directory. Path: " + file.getPath());
                        listFiles = new File[0];
                    }
                    for (File currentFile : listFiles) {
                        if(setFilePermissions(currentFile, true, uReadPermission, uWritePermission,
                                uExecutePermission, ownerOnly) == false) {
                            fFilePermissionsWasSetupCorrect = false;
                            Log.e(TAG, "Failed to set permissions for file. Path: " + currentFile.getPath());
                            // Recursion stops at the first failing child, so later siblings keep
                            // their old permissions.
                            break;
                        }
                    }
                }
            }
        }
        return fFilePermissionsWasSetupCorrect;
    }

    public static boolean isLocalPath(String path) {
        boolean isLocalPath;
        
        if(path == null) {
            isLocalPath = false;
        } else {
            String storageDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // A plain prefix test, so any path starting with the external storage root, including
            // a sibling sharing its name prefix, counts as local.
            isLocalPath = path.startsWith(storageDirPath);
        }
        
        return isLocalPath;
    }

}
