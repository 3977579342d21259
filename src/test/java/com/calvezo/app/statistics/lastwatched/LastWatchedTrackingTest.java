/*
 * Checks that watching a live channel stores the programme on air as the last-watched item. A
 * guide is built with one programme that ended an hour ago and one running now.
 * LastWatchedChannelInfoPersister receives open, start and stop in that order, and the stored
 * record is then read back through MediaInfoManager on a separate thread. The record must carry
 * the current programme's title, the channel type, a channel URI built from id 7, the channel's
 * image URI and the programme's length in seconds.
 */
package com.calvezo.app.statistics.lastwatched;

import static org.junit.Assert.assertEquals;

import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.statistics.events.MediaEvent;
import com.calvezo.mediainfo.api.MediaInfoManager;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.calvezo.mediainfo.model.media.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Opening, starting and stopping a live channel (the MediaEvents the live screen posts, as
 * the listener hands them to the channel persister) stores the programme on air in the provider,
 * where MediaInfoManager reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class LastWatchedTrackingTest {

    @Test
    public void watchedProgrammeIsStoredAndReadBack() throws Exception {
        long now = Session.getUserTime();
        TVGuide guide = new TVGuide();
        // Ran from now - 7200 to now - 3600, so it is over and must not be chosen.
        guide.addItem(new TVGuideItem("p1", 7, now - 7200, now - 3600, "60", "Earlier", "Over", false));
        // Spans now - 600 to now + 3000, which contains the current time, for 3600 seconds in
        // total.
        guide.addItem(new TVGuideItem("p2", 7, now - 600, now + 3000, "60", "Evening News", "Today", false));
        Channel channel = new Channel(7, 0, false, true, true, false, false, "News", "Seven", "seven",
                null, null, "http://127.0.0.1:18080/images/seven.png", "live", null, null);
        ChannelInfo info = new ChannelInfo(7, "All news", null, null, 0, true, false, 0, null, false, null, 0, guide);

        ALastWatchedMediaInfoPersister persister = new LastWatchedChannelInfoPersister();
        persister.onOpen(new MediaEvent.MediaOpen.ChannelOpen(channel, info));
        persister.onStart();
        persister.onStop();

        // The read runs on a worker thread through offMainThread, and the test blocks until it
        // returns.
        LastWatchedMediaInfo stored = offMainThread(new Callable<LastWatchedMediaInfo>() {
            @Override
            public LastWatchedMediaInfo call() {
                return new MediaInfoManager(RuntimeEnvironment.getApplication()).requestLastWatchedMediaInfo();
            }
        });
        assertEquals("Evening News", stored.getTitle());
        assertEquals(MediaType.CHANNEL, stored.getType());
        // The resource URI is built from the channel id 7, not from the programme id.
        assertEquals("calvezo://channel/7", stored.getAppResourceUri());
        assertEquals("http://127.0.0.1:18080/images/seven.png", stored.getImageUri());
        // The stored duration is the programme's span, (now + 3000) - (now - 600) = 3600 seconds,
        // and not the guide item's "60" field.
        assertEquals(3600, stored.getDuration());
    }

    static <T> T offMainThread(Callable<T> callable) throws Exception {
        // get blocks until the callable finishes; anything it throws comes back wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(callable).get();
    }
}
