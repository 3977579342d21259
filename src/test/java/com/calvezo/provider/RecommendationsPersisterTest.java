/*
 * Persists three single-item recommendation sets in turn, then reads the recommended_media and
 * recommended_media_images tables directly through MediaInfoSQLiteHelper. The first set is typed
 * channel and the next two have a null type. The expected rows show that the second untyped set
 * replaced the first while the typed row stayed, and that the image table holds the same ids and
 * types as the media table.
 */
package com.calvezo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvezo.mediainfo.model.recomendation.Image;
import com.calvezo.mediainfo.model.recomendation.RecommendedMediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** A new set of recommendations replaces only the stored ones of its own type (general: type NULL). */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsPersisterTest {

    @Test
    public void newSetReplacesOnlyItsOwnType() {
        // persist reports success with true. Each set is written by a new
        // RecommendationsPersister.
        assertTrue(new RecommendationsPersister(Arrays.asList(item("a", "channel"))).persist());
        assertTrue(new RecommendationsPersister(Arrays.asList(item("b", null))).persist());
        assertTrue(new RecommendationsPersister(Arrays.asList(item("c", null))).persist());

        SQLiteDatabase db = new MediaInfoSQLiteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Item "b" is gone because the untyped "c" set replaced it, while "a" keeps its channel
        // type. A NULL column reads back as null and is appended as the text "null".
        assertEquals("a:channel c:null", rows(db, "SELECT _id, type FROM recommended_media ORDER BY _id"));
        assertEquals("a:channel c:null", rows(db,
                "SELECT recommendation_id, recommendation_type FROM recommended_media_images ORDER BY recommendation_id"));
        db.close();
    }

    /**
     * Each item carries exactly one 4 by 3 image, so each set adds one row to the image table. The
     * media rows and image rows can therefore be compared one to one.
     */
    private static RecommendedMediaInfo item(String id, String type) {
        return new RecommendedMediaInfo(id, "Title " + id, null,
                Collections.singletonList(new Image("http://127.0.0.1/" + id + ".png", 4, 3)),
                type, "http://127.0.0.1/" + id, "calvezo://channel/" + id);
    }

    /**
     * Joins the first two columns of every row as "col0:col1", separated by single spaces. An
     * empty result gives an empty string.
     */
    private static String rows(SQLiteDatabase db, String sql) {
        StringBuilder result = new StringBuilder();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // The separator is added only when the builder already has text, so the result has no
            // leading space.
            result.append(result.length() > 0 ? " " : "").append(cursor.getString(0)).append(':').append(cursor.getString(1));
        }
        cursor.close();
        return result.toString();
    }
}
