/*
 * Runs MediaInfoManager's blocking reads against a local backend server started once for the
 * class. The reads run on a worker thread because the main thread is refused. The general
 * recommendation request is expected to return items 1, 2 and 3 with deep links and image URLs. A
 * request for a last-watched channel narrows the list to 1 and 3 with a channel type, and a
 * last-watched item with no type falls back to the general list.
 */
package com.calvezo.mediainfo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.calvezo.mediainfo.model.media.MediaType;
import com.calvezo.mediainfo.model.recomendation.RecommendedMediaInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import backend.BackendServer;

/**
 * MediaInfoManager's reads make the provider fetch recommendations from the backend stand-in
 * (the general list, or the one for the last-watched channel) and return them with their images.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoManagerTest {

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @Test
    public void recommendationsAreFetchedIntoTheProvider() throws Exception {
        final MediaInfoManager manager = new MediaInfoManager(RuntimeEnvironment.getApplication());
        List<RecommendedMediaInfo> general = offMainThread(new Callable<List<RecommendedMediaInfo>>() {
            @Override
            public List<RecommendedMediaInfo> call() {
                return manager.requestRecommendedMediaInfo();
            }
        });
        assertEquals("1 2 3", ids(general));
        // Items in the general list carry no media type, unlike those in the per-channel list
        // checked below.
        assertNull(general.get(0).getType());
        assertEquals("calvezo://channel/1", general.get(0).getAppResourceUri());
        assertEquals("http://127.0.0.1:18080/images/news24-logo-big.png", general.get(0).getImages().get(0).getUrl());

        // The fourth argument is the type string "channel"; the next test passes null there and
        // gets the general list instead.
        final LastWatchedMediaInfo sport = new LastWatchedMediaInfo("2", "Sport One", null, "channel", null, "calvezo://channel/2", 0);
        List<RecommendedMediaInfo> forSport = offMainThread(new Callable<List<RecommendedMediaInfo>>() {
            @Override
            public List<RecommendedMediaInfo> call() {
                return manager.requestRecommendedMediaInfo(sport);
            }
        });
        assertEquals("1 3", ids(forSport));
        assertEquals(MediaType.CHANNEL, forSport.get(0).getType());
        assertEquals(1, forSport.get(0).getImages().size());
    }

    @Test
    public void aLastWatchedMediaWithoutATypeGetsTheGeneralRecommendations() throws Exception {
        final MediaInfoManager manager = new MediaInfoManager(RuntimeEnvironment.getApplication());
        final LastWatchedMediaInfo untyped = new LastWatchedMediaInfo("2", "Sport One", null, null, null, "calvezo://channel/2", 0);
        assertEquals("1 2 3", ids(offMainThread(new Callable<List<RecommendedMediaInfo>>() {
            @Override
            public List<RecommendedMediaInfo> call() {
                return manager.requestRecommendedMediaInfo(untyped);
            }
        })));
    }

    /**
     * Called directly on the test thread, which Robolectric runs as the main thread, so the
     * manager is expected to throw.
     */
    @Test(expected = RuntimeException.class)
    public void blockingReadIsRefusedOnTheMainThread() {
        new MediaInfoManager(RuntimeEnvironment.getApplication()).requestLastWatchedMediaInfo();
    }

    /**
     * Joins ids with single spaces and no leading space: items 1, 2, 3 give "1 2 3", and an empty
     * list gives "".
     */
    private static String ids(List<RecommendedMediaInfo> list) {
        StringBuilder ids = new StringBuilder();
        for (RecommendedMediaInfo item : list) {
            ids.append(ids.length() > 0 ? " " : "").append(item.getId());
        }
        return ids.toString();
    }

    /**
     * Runs the callable on a new single-thread executor and blocks on get(), so a failure in the
     * call surfaces as an ExecutionException.
     */
    private static <T> T offMainThread(Callable<T> callable) throws Exception {
        return Executors.newSingleThreadExecutor().submit(callable).get();
    }
}
