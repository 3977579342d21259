/*
 * Checks that the size-limited cache from LimitedRetrofitObjectPersisterFactory evicts by recency.
 * The limit fits three saved answers but not four; after three saves, reading one of them makes it
 * recently used, so the fourth save must drop the one read least recently. The test then confirms
 * which keys remain and that the folder's total file size is within the limit.
 */
package com.octo.android.robospice.persistence.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvezo.app.api.model.vod.Genre;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.ObjectPersister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import retrofit.converter.JacksonConverter;

/** The VOD answers' file cache keeps its size limit by dropping the least recently used. */
@RunWith(RobolectricTestRunner.class)
public class VodCacheTest {

    @Test
    public void cacheDropsTheLeastRecentlyUsedAnswersToKeepItsLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getCacheDir(), "vod-lru");
        ObjectMapper mapper = new ObjectMapper();
        // Without this the mapper would fail on JSON fields that Genre has no property for.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Limit = 3 × one answer's byte size + 10: three files fit, a fourth overflows by nearly a
        // whole answer, so exactly one must go.
        ObjectPersister<Genre.List> persister = new LimitedRetrofitObjectPersisterFactory(
                app, new JacksonConverter(mapper), folder, 3 * size(genres(0)) + 10)
                .createObjectPersister(Genre.List.class);
        Thread.sleep(300); // the counter first measures the (empty) folder on its own thread

        save(persister, "a");
        save(persister, "b");
        save(persister, "c");
        // Reading "a" marks it as just used, leaving "b" the oldest; the id 1 comes from
        // genres(1).
        assertEquals(1, persister.loadDataFromCache("a", DurationInMillis.ALWAYS_RETURNED).get(0).getId());
        Thread.sleep(5);
        save(persister, "d");

        // Only "b", the least recently used, is gone.
        assertTrue(persister.isDataInCache("a", DurationInMillis.ALWAYS_RETURNED));
        assertFalse(persister.isDataInCache("b", DurationInMillis.ALWAYS_RETURNED));
        assertTrue(persister.isDataInCache("c", DurationInMillis.ALWAYS_RETURNED));
        assertTrue(persister.isDataInCache("d", DurationInMillis.ALWAYS_RETURNED));
        long total = 0;
        for (File file : folder.listFiles()) {
            total += file.length();
        }
        // The sum of the files on disk, not only the keys, must stay within the limit.
        assertTrue(total <= 3 * size(genres(0)) + 10);
    }

    /**
     * The pause after each save keeps successive accesses apart in time, so their order is
     * distinct.
     */
    private static void save(ObjectPersister<Genre.List> persister, String key) throws Exception {
        persister.saveDataToCacheAndReturnData(genres(1), key);
        Thread.sleep(5);
    }

    private static Genre.List genres(int id) {
        Genre.List list = new Genre.List();
        list.add(new Genre(id, "Genre"));
        return list;
    }

    /**
     * genres(0) and genres(1) both have a one-digit id, so their JSON has the same length and
     * genres(0) can size genres(1).
     */
    private static int size(Genre.List genres) throws Exception {
        return new ObjectMapper().writeValueAsBytes(genres).length;
    }
}
