/*
 * Content provider over the media-info SQLite database, where the last path segment of a URI names
 * the table and any existing table is accepted. Query, insert, update and delete all resolve the
 * table through getTableNameFromUri, use the one writable database opened in onCreate, and notify
 * the content resolver so observers can reload. A query on recommended_media first fetches
 * recommendations from the remote service and replaces the stored rows through
 * RecommendationsPersister, so the returned cursor reads the refreshed table. Batches of
 * operations run inside a single database transaction.
 */
package com.calvezo.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.calvezo.app.api.recommendation.RecommendationsService;
import com.calvezo.mediainfo.model.media.MediaType;
import com.calvezo.mediainfo.model.recomendation.RecommendedMediaInfo;
import com.calvezo.util.Log;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.List;

public class MediaInfoProvider extends ContentProvider {

    private final static String TAG = MediaInfoProvider.class.getName();

    /**
     * The MIME type of {@link android.net.Uri}s that the provider supports.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.calvezo.mediainfo";

    /**
     * Private reference to the database.
     */
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        MediaInfoSQLiteHelper helper = new MediaInfoSQLiteHelper(context);
        database = helper.getWritableDatabase();
        // Returns false when no database was obtained, which reports a failed start to the
        // platform.
        return (database == null) ? false : true;
    }

    /**
     * Throws an exception if a URI is unsupported.
     *
     * @param uri - URI
     * @throws IllegalArgumentException if a URI is unsupported.
     */
    private void verifyUri(Uri uri) {
        // Table names are checked against sqlite_master. A URI ending in last_watched_media
        // passes, while one ending in an unknown name, or a null URI, throws
        // IllegalArgumentException.
        if (uri == null || !MediaInfoSQLiteHelper.tableExists(database, uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    /**
     * Returns a table name choosen using the specified {@code uri}.
     *
     * @param uri - URI, that is used to choose the table name
     * @return - a table name that corresponds to the specified {@code uri}
     */
    private String getTableNameFromUri(Uri uri) {
        verifyUri(uri);
        return uri.getLastPathSegment();
    }

    /**
     * Query the content provider.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String tableName = getTableNameFromUri(uri);
        // Only this table triggers a refresh. The service call and the write happen on the calling
        // thread, before the query runs.
        if (tableName.equals("recommended_media")) {
            persistRecommendations(uri);
        }
        queryBuilder.setTables(tableName);
        // Grouping and having are not supported, so the caller controls only projection, selection
        // and sort order.
        Cursor c = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        if (c != null) {
            // Registering the URI lets notifyChange calls on that URI from insert, update and
            // delete reach this cursor's observers.
            c.setNotificationUri(getContextSafe().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * Insert a new record into the table chosen by the URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert returns -1 on failure, which the check turns into an SQLException. A successful
        // row id is appended to the URI, so row 12 on .../recommended_media becomes
        // .../recommended_media/12.
        long rowId = database.insert(getTableNameFromUri(uri), "", values);
        if (rowId <= 0) {
            throw new SQLException("Failed to add a new record into " + uri);
        }

        Uri rowUri = ContentUris.withAppendedId(uri, rowId);
        getContextSafe().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int modified = database.update(getTableNameFromUri(uri), values, selection, selectionArgs);
        // Observers are notified even when no rows were changed.
        getContextSafe().getContentResolver().notifyChange(uri, null);
        return modified;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = database.delete(getTableNameFromUri(uri), selection, selectionArgs);
        getContextSafe().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // Every valid table reports the same directory MIME type.
        verifyUri(uri);
        return CONTENT_TYPE;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] result = null;
        // super.applyBatch calls this provider's insert, update and delete for each operation. If
        // one throws, setTransactionSuccessful is skipped and endTransaction rolls back the whole
        // batch.
        database.beginTransaction();
        try {
            result = super.applyBatch(operations);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    private void persistRecommendations(Uri uri) {
        RecommendationsService service = new RecommendationsService();
        List<RecommendedMediaInfo> recommendations = null;

        String type = uri.getQueryParameter("type");
        String id = uri.getQueryParameter("_id");

        // Without a type, general recommendations are requested and any _id parameter is ignored.
        if (type == null) {
            if (id != null) {
                Log.d(TAG, String.format("Query parameter '%s' is not specified in URI, ignoring parameter '%s'...", "type", "_id"));
            }
            Log.d(TAG, "Requesting recommendations data...");
            recommendations = service.getRecommendedMedia();

            // The media type is dropped from every recommendation before it is persisted.
            if(recommendations != null) {
                // Null entries are filtered out and the result is an immutable list. Because every
                // type becomes null, the persister then finds no type and replaces only rows whose
                // type is NULL.
                recommendations = FluentIterable
                        .from(recommendations)
                        .filter(Predicates.notNull())
                        .transform(new Function<RecommendedMediaInfo, RecommendedMediaInfo>() {
                            @Override
                            public RecommendedMediaInfo apply(RecommendedMediaInfo input) {
                                return new RecommendedMediaInfo(
                                        input.getId(),
                                        input.getTitle(),
                                        input.getDescription(),
                                        input.getImages(),
                                        null,
                                        input.getWebResourceUri(),
                                        input.getAppResourceUri());
                            }
                        })
                        .toList();

            }
        } else {
            // The type parameter is mapped through MediaType.determineResourceType before it is
            // logged and passed to the service together with the id.
            Log.d(TAG, String.format("Requesting specified recommendations data... Params: ['%s'=%s, '%s'=%s]", "type", MediaType.determineResourceType(type), "_id", id));
            recommendations = service.getRecommendedMediaSpecific(MediaType.determineResourceType(type), id);
        }

        // A null or empty result makes persist log and return without touching the table, so the
        // query then reads the previously stored rows.
        new RecommendationsPersister(recommendations).persist();
    }

    private Context getContextSafe() {
        return getContext();
    }
}
