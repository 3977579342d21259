/*
 * Checks the content provider behind MediaInfoDictionary through the application's ContentResolver
 * under Robolectric, so each call reaches the provider registered for the app. One test inserts
 * two rows into the last-watched table, reads one back by _id, deletes the other by title and
 * counts what remains. The other test queries a path with no matching table and expects
 * IllegalArgumentException.
 */
package com.calvezo.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.calvezo.mediainfo.dictionary.MediaInfoDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's query, insert and delete honour their selection; unknown tables are refused. */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoProviderTest {

    private static final Uri LAST_WATCHED = MediaInfoDictionary.LastWatchedMediaTable.CONTENT_URI;

    @Test
    public void queryInsertDeleteHonourSelection() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The ids are set explicitly so that the selection _id=? can pick out one row.
        resolver.insert(LAST_WATCHED, row("1", "News"));
        resolver.insert(LAST_WATCHED, row("2", "Sport"));

        Cursor cursor = resolver.query(LAST_WATCHED, null, "_id=?", new String[]{"2"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The column is found by name, so the check does not depend on the order of the table's
        // columns.
        assertEquals("Sport", cursor.getString(cursor.getColumnIndex("title")));
        cursor.close();

        // delete returns the number of rows removed. Only the News row matches, so one row is left
        // for the count below.
        assertEquals(1, resolver.delete(LAST_WATCHED, "title=?", new String[]{"News"}));
        cursor = resolver.query(LAST_WATCHED, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTableIsRefused() {
        // The authority is the provider's own, so only the unknown last path segment can cause the
        // refusal.
        RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + MediaInfoDictionary.PROVIDER_NAME + "/no_such_table"),
                null, null, null, null);
    }

    /**
     * Builds a complete last-watched row: type channel, zero duration and zero time watched, and a
     * resource URI that ends in the given id.
     */
    private static ContentValues row(String id, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("type", "channel");
        values.put("app_resource_uri", "calvezo://channel/" + id);
        values.put("duration", 0);
        values.put("time_watched", 0);
        return values;
    }
}
