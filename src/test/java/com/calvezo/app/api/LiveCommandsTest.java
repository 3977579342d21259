/*
 * Checks the read-side commands (init, channel info, guide) and the recording flow against the
 * backend server. The recording test uses a new user and makes three bookings, expecting a fourth
 * to be refused with 402. It then removes one through DvrLoader, whose callback is waited for with
 * idleUntil before the list is counted again.
 */
package com.calvezo.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.util.AsyncTaskManager.Command.ChannelInfoCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordRequestCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordingsListCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.TVGuideCommand;
import com.calvezo.app.util.DvrLoader;
import com.calvezo.app.util.IDvrAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/** Channel list, playback info, guide and recordings on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveCommandsTest extends BackendCase {

    @Test
    @SuppressWarnings("unchecked")
    public void initGivesGroupsAndChannels() throws Exception {
        Map<String, Object> data = (Map<String, Object>) run(new InitCommand());
        Vector<Group> groups = (Vector<Group>) data.get("groups");
        Hashtable<Integer, Channel> channels = (Hashtable<Integer, Channel>) data.get("channels");
        assertEquals("News", groups.get(0).getTitle());
        // Group members are string ids while the channel table uses Integer keys. Here "1" in the
        // group and key 1 in the table name the same channel.
        assertEquals("1", groups.get(0).getChannels().get(0));
        assertEquals("News 24", channels.get(1).getTitle());
        assertTrue(channels.get(4).isFake());
        // Init also fills static state on API: availability, a featured group of two channels, and
        // a setting whose channel to play is 1.
        assertTrue(API.isAvailable());
        assertEquals(2, API.getInstance().getFeaturedGroup().getChannels().size());
        assertEquals(1, API.getInstance().getSetting().getChannelPlay());
    }

    @Test
    public void channelInfoGivesBothStreams() throws Exception {
        ChannelInfo info = (ChannelInfo) run(new ChannelInfoCommand(1, "low"));
        // Each stream URL ends with its quality both in the path and in the query.
        assertTrue(info.getStreamHigh().getUrl().endsWith("/news24/high.m3u8?quality=high"));
        assertTrue(info.getStreamLow().getUrl().endsWith("/news24/low.m3u8?quality=low"));
        assertTrue(info.isRecordable());
        assertTrue(info.getTVGuide().isLoaded());
    }

    @Test
    public void tvGuideListsTheDayWithTheProgrammeOnAir() throws Exception {
        TVGuide guide = (TVGuide) run(new TVGuideCommand(1));
        assertTrue(guide.isLoaded());
        // Row 0 of the guide is a separator, so getActive, a row index that counts separators,
        // must be greater than 0.
        assertTrue(guide.getItem(0).isSeparator());
        assertTrue(guide.getActive() > 0);
        assertTrue(guide.getItem(guide.getActive()).isActive());
        assertEquals("Morning News", guide.getItems().get(0).getProgrammeName());
        // getItems leaves separators out while count and getItem include them. For example, 20
        // rows with 2 separators means 18 items.
        assertEquals(guide.getItems().size(), guide.count() - countSeparators(guide));
    }

    private static int countSeparators(TVGuide guide) {
        int separators = 0;
        for (int i = 0; i < guide.count(); i++) {
            separators += guide.getItem(i).isSeparator() ? 1 : 0;
        }
        return separators;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordingsAreBookedListedUntilSpaceIsFullAndDeleted() throws Exception {
        run(new RegisterCommand(newEmail(), "secret1"));
        TVGuide guide = (TVGuide) run(new TVGuideCommand(1));
        TVGuideItem onAir = guide.getItem(guide.getActive());
        // The next programme is looked up in the separator-free list through indexOf, because
        // getActive indexes the list that includes separators.
        TVGuideItem next = guide.getItems().get(guide.getItems().indexOf(onAir) + 1);
        assertTrue(onAir.isRecordVisible());

        // Three bookings follow, each answered with 200: the on-air programme, the next one, and a
        // live recording on channel 2.
        HttpResponse booked = (HttpResponse) run(new RecordCommand(1, onAir.getProgramme(), onAir.getStartDatetime()));
        assertEquals(200, booked.getResponseCode());
        assertEquals(200, ((HttpResponse) run(new RecordCommand(1, next.getProgramme(), next.getStartDatetime()))).getResponseCode());
        ChannelInfo sport = (ChannelInfo) run(new ChannelInfoCommand(2, "high"));
        sport.startRecording();
        RecordingRequest live = sport.getLastRecording();
        // A 30-second live recording reports ERROR_TOO_SHORT; raising it to 120 seconds makes it
        // valid.
        live.setStopTime(live.getStartTime() + 30);
        assertEquals(RecordingRequest.ERROR_TOO_SHORT, live.getError());
        live.setStopTime(live.getStartTime() + 120);
        assertTrue(live.isValid());
        assertEquals(200, ((HttpResponse) run(new RecordRequestCommand(live))).getResponseCode());

        HttpResponse full = (HttpResponse) run(new RecordCommand(1, onAir.getProgramme(), onAir.getStartDatetime()));
        // After the three bookings, another booking is refused with 402 and the no-space message.
        assertEquals(402, full.getResponseCode());
        assertEquals("No space left for recordings", full.getResponseMessage());

        Vector<Dvr> recordings = (Vector<Dvr>) run(new RecordingsListCommand());
        assertEquals(3, recordings.size());
        assertEquals(onAir.getProgrammeName(), recordings.get(0).getTitle());
        // The on-air programme comes first in the list and is still in RECORDING state.
        assertEquals(Dvr.Status.RECORDING, recordings.get(0).getStatus());

        final boolean[] removed = new boolean[1];
        // The loader reports through updateDvr, and removed[0] takes its result. idleUntil then
        // polls until it is true, after which the list holds 2.
        new DvrLoader(mActivity, new IDvrAction() {
            @Override
            public void updateDvr(boolean result, int action) {
                removed[0] = result;
            }
        }).remove(recordings.get(0).getId());
        idleUntil(removed);
        assertEquals(2, ((Vector<Dvr>) run(new RecordingsListCommand())).size());
    }
}
