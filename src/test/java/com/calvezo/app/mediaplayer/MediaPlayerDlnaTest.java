/*
 * Checks the DLNA output path against the StandInRenderer that StandInDlna.start returns. setUp
 * starts it and connects OutputDeviceManager, and tearDown disconnects and stops it. The test
 * selects the renderer's route by friendly name, checks that it carries the DLNA control category
 * and that the manager switched to the DLNA player factory, then drives MediaPlayerDlna through
 * play, pause, seek, volume and stop. The renderer's state changes reach it on other threads, so
 * each step is confirmed by polling with a ten-second deadline and 100 ms sleeps, instead of by
 * one looper idle as in the Chromecast test.
 */
package com.calvezo.app.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v7.media.MediaRouter;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.dlna.DlnaDeviceController;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.widget.VideoViewExt;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.StandInDlna;
import renderer.StandInRenderer;

/** The renderer's route is chosen and MediaPlayerDlna plays, pauses, seeks, stops and sets its volume. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerDlnaTest {

    private static final String STREAM = "http://127.0.0.1:18080/live/news.m3u8";

    /**
     * Set in setUp from StandInDlna.start; the test reads its AVTransport and RenderingControl
     * state to confirm each command.
     */
    private StandInRenderer mRenderer;

    @Before
    public void setUp() throws Exception {
        mRenderer = StandInDlna.start(RuntimeEnvironment.getApplication());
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
    public void rendererRouteIsChosenAndPlaysTheStream() throws Exception {
        OutputDeviceManager manager = OutputDeviceManager.getInstance();
        MediaRouter.RouteInfo route = null;
        for (MediaRouter.RouteInfo candidate : manager.getRemoteRoutes()) {
            if (candidate.getName().equals(StandInRenderer.FRIENDLY_NAME)) {
                route = candidate;
            }
        }
        assertNotNull("no route for the renderer", route);
        // The route must advertise the DLNA control category; otherwise it would not be the
        // renderer's route.
        assertTrue(route.supportsControlCategory(DlnaDeviceController.CONTROL_CATEGORY));
        manager.getMediaRouter().selectRoute(route);
        ShadowLooper.idleMainLooper();
        // Selection is compared by route id, so the manager's selected route is the same one found
        // by name.
        assertEquals(route.getId(), manager.getSelectedRoute().getId());
        assertEquals(VideoViewExt.DlnaMediaPlayerFactory.class, manager.getMediaPlayerFactory());

        final MediaPlayerDlna player = new MediaPlayerDlna(CalveZoTV.getInstance());
        final AtomicBoolean prepared = new AtomicBoolean();
        player.setOnPreparedListener(new AMediaPlayerRemote.IOnPreparedListener() {
            @Override
            public void onPrepared(AMediaPlayerRemote mediaPlayer) {
                prepared.set(true);
            }
        });
        player.setDataSource(new DataSource.Builder(Uri.parse(STREAM)).setTitle("News").setStartTime(30000).build());
        player.prepareAsync();
        // Asserted straight after prepareAsync with no looper idle, so the prepared listener has
        // already run by this point.
        assertTrue(prepared.get());

        player.start();
        waitFor(TransportState.PLAYING);
        // The renderer only holds the stream's URI once playback has reached PLAYING.
        assertEquals(STREAM, mRenderer.getAVTransport().getUri());
        long end = System.currentTimeMillis() + 10000;
        // Uses at least 30000 ms rather than an exact value, since the position keeps moving
        // during playback after the start offset is applied.
        while (!player.isPlaying() || player.getCurrentPosition() < 30000) {
            assertTrue("start offset not reached", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }

        player.pause();
        waitFor(TransportState.PAUSED_PLAYBACK);
        player.seekTo(120000);
        end = System.currentTimeMillis() + 10000;
        // An exact 120000 ms is expected because playback is paused, so the position stays where
        // the seek put it.
        while (player.getCurrentPosition() != 120000) {
            assertTrue("seek not seen", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }

        player.setVolume(50);
        end = System.currentTimeMillis() + 10000;
        while (mRenderer.getRenderingControl().getVolume() != 50) {
            assertTrue("volume not set", System.currentTimeMillis() < end);
            // Only this loop idles the main looper, so the volume change needs main-thread work to
            // run before the renderer sees it.
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }

        player.stop();
        waitFor(TransportState.STOPPED);
        player.release();
    }

    /**
     * Polls the renderer's transport state every 100 ms and fails with the awaited state's name if
     * it has not appeared within ten seconds.
     */
    private void waitFor(TransportState state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (mRenderer.getAVTransport().getState() != state) {
            assertTrue("renderer not " + state, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
