/*
 * Checks the Chromecast output path end to end against the StandInCastDevice object. setUp starts
 * StandInDlna and connects OutputDeviceManager, and tearDown disconnects before stopping it, with
 * the main looper idled after each change. The test picks the cast route by friendly name and
 * selects it, which switches the manager's player factory and leaves the receiver application
 * running on the device. MediaPlayerChromecast then loads the stream paused at its start offset
 * and is driven through play, pause, seek, volume and stop. Every command is followed by
 * idleMainLooper, and only then is the device state asserted. Finally, selecting the default route
 * makes the sender leave.
 */
package com.calvezo.app.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v7.media.MediaRouter;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.chromecast.ChromecastDeviceController;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.widget.VideoViewExt;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.StandInCastDevice;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.StandInDlna;

/**
 * The cast device's route is chosen (the controller connects and launches the receiver), and
 * MediaPlayerChromecast loads, plays, pauses, seeks, sets the volume and stops; unselecting leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerChromecastTest {

    /**
     * The stream is never fetched here; the device only records it as the content id checked after
     * prepare.
     */
    private static final String STREAM = "http://127.0.0.1:18080/live/news.m3u8";

    @Before
    public void setUp() throws Exception {
        // The app's UPnP service runs beside the cast device, as at the start.
        StandInDlna.start(RuntimeEnvironment.getApplication());
        OutputDeviceManager.getInstance().connect(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        OutputDeviceManager.getInstance().disconnect();
        ShadowLooper.idleMainLooper();
        StandInDlna.stop();
    }

    @Test
    public void castRouteIsChosenAndPlaysTheStream() throws Exception {
        OutputDeviceManager manager = OutputDeviceManager.getInstance();
        StandInCastDevice device = StandInCastDevice.getInstance();
        MediaRouter.RouteInfo route = null;
        // Loops through every route without breaking, so if several routes share the name, the
        // last one wins.
        for (MediaRouter.RouteInfo candidate : manager.getRemoteRoutes()) {
            if (candidate.getName().equals(StandInCastDevice.FRIENDLY_NAME)) {
                route = candidate;
            }
        }
        assertNotNull("no route for the cast device", route);
        // Selecting the route sets off the controller's connect and launch, and these have
        // completed only once the looper has been idled.
        manager.getMediaRouter().selectRoute(route);
        ShadowLooper.idleMainLooper();
        assertEquals(VideoViewExt.ChromecastPlayerFactory.class, manager.getMediaPlayerFactory());
        // The receiver application id must match the controller's constant, which shows that the
        // launch reached the device.
        assertEquals(ChromecastDeviceController.RECEIVER_APPLICATION_ID, device.getRunningApplicationId());

        MediaPlayerChromecast player = new MediaPlayerChromecast(CalveZoTV.getInstance());
        final AtomicBoolean prepared = new AtomicBoolean();
        player.setOnPreparedListener(new AMediaPlayerRemote.IOnPreparedListener() {
            @Override
            public void onPrepared(AMediaPlayerRemote mediaPlayer) {
                prepared.set(true);
            }
        });
        player.setDataSource(new DataSource.Builder(Uri.parse(STREAM)).setTitle("News").setStartTime(30000).build());
        player.prepareAsync();
        ShadowLooper.idleMainLooper();
        assertTrue(prepared.get());
        assertEquals(STREAM, device.getMediaStatus().getMediaInfo().getContentId());
        // Prepare loads the media without playing it: the device is paused, with its position
        // already at the 30000 ms start time from the data source.
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getMediaStatus().getPlayerState());
        assertEquals(30000, device.getMediaStatus().getStreamPosition());

        player.start();
        ShadowLooper.idleMainLooper();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getMediaStatus().getPlayerState());
        assertTrue(player.isPlaying());

        player.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getMediaStatus().getPlayerState());
        player.seekTo(120000);
        ShadowLooper.idleMainLooper();
        assertEquals(120000, device.getMediaStatus().getStreamPosition());
        // The player reports the same 120000 ms position the device was given, so both agree after
        // a seek made while paused.
        assertEquals(120000, player.getCurrentPosition());

        player.setVolume(75);
        ShadowLooper.idleMainLooper();
        // The two volume scales differ: 75 set on the player shows as 15 on the device, while
        // getVolume still returns 75.
        assertEquals(15, device.getVolume());
        assertEquals(75, player.getVolume());

        player.stop();
        ShadowLooper.idleMainLooper();
        // Stopping clears the device's media status entirely rather than leaving it in a stopped
        // state.
        assertNull(device.getMediaStatus());
        player.release();

        // Back to the phone: the sender leaves the receiver application.
        manager.getMediaRouter().selectRoute(manager.getMediaRouter().getDefaultRoute());
        ShadowLooper.idleMainLooper();
        List<String> calls = device.getCalls();
        // Only the last recorded call is checked, since earlier entries come from connecting,
        // launching and the media commands.
        assertEquals("leave", calls.get(calls.size() - 1));
    }
}
