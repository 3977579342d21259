/*
 * Runs the app's UPnP stack, reached through Dlna, against the renderer that StandInDlna starts
 * before each test and stops after it. One test checks discovery and the service connector's
 * device list. Another loads a stream through IRemotePlayerUpnp and checks each command twice: on
 * the renderer's AVTransport and RenderingControl, and by polling the MediaStateAggregator that
 * the player's state updater fills. A third sends a command the renderer refuses. Commands return
 * PendingResult, which a latch turns into blocking calls with a ten-second limit, and state
 * changes are polled every 100 ms for up to ten seconds.
 */
package com.calvezo.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvezo.mediaplayer.DurationState;
import com.calvezo.mediaplayer.MediaStateAggregator;
import com.calvezo.mediaplayer.PlayingState;
import com.calvezo.mediaplayer.PositionState;
import com.calvezo.mediaplayer.VolumeState;
import com.calvezo.upnp.controller.discovery.IDeviceDiscoveryObserver;
import com.calvezo.upnp.controller.main.Dlna;
import com.calvezo.upnp.controller.main.IFactory;
import com.calvezo.upnp.model.config.DlnaConfig;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.upnp.model.didl.ResExt;
import com.calvezo.upnp.model.didl.VideoItemBuilder;
import com.calvezo.upnp.model.renderer.ICallback;
import com.calvezo.upnp.model.renderer.IRemotePlayerUpnp;
import com.calvezo.upnp.model.renderer.PendingResult;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.StandInDlna;
import renderer.RendererAVTransport;
import renderer.StandInRenderer;

/** The renderer stand-in, found and driven through the app's UPnP classes on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {

    /**
     * The URI the load command passes, which the renderer's transport must report back unchanged.
     */
    private static final String STREAM = "http://127.0.0.1:18080/live/news.m3u8";

    /**
     * Set fresh in setUp for each test. Its AVTransport and RenderingControl show which commands
     * reached the renderer.
     */
    private StandInRenderer mRenderer;

    @Before
    public void setUp() throws Exception {
        mRenderer = StandInDlna.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        StandInDlna.stop();
    }

    @Test
    public void rendererIsDiscoveredAndPassesTheRendererFilter() {
        final List<IUpnpDevice> found = new CopyOnWriteArrayList<IUpnpDevice>();
        // The size check right after addObserver requires that the renderer, already known to the
        // controller, is reported to the new observer during this call.
        Dlna.getInstance().getUpnpServiceController().getRendererDiscovery().addObserver(new IDeviceDiscoveryObserver() {
            @Override
            public void addedDevice(IUpnpDevice device) {
                found.add(device);
            }

            @Override
            public void removedDevice(IUpnpDevice device) {
                found.remove(device);
            }
        });
        assertEquals(1, found.size());
        assertEquals(StandInRenderer.FRIENDLY_NAME, found.get(0).getFriendlyName());
        assertEquals(StandInRenderer.UDN.toString(), found.get(0).getUID());
        assertTrue(Dlna.getInstance().getUpnpServiceController().getServiceConnector().isConnected());
        // The list the observer built must equal the connector's own device list, in the same
        // order.
        assertEquals(found, Dlna.getInstance().getUpnpServiceController().getServiceConnector().getDeviceList());

        // Pausing the controller unbinds the service. The observer's removedDevice calls then
        // empty the found list.
        Dlna.getInstance().getUpnpServiceController().pause();
        assertTrue("unbinding the UPnP service removes its devices", found.isEmpty());
    }

    @Test
    public void streamIsPlayedPausedSoughtStoppedAndItsVolumeSet() throws Exception {
        // The player writes its duration, position, playing and volume states into this
        // aggregator, and the waits below read them from it.
        final MediaStateAggregator state = Dlna.getInstance().getFactory().createRendererState();
        IRemotePlayerUpnp player = createPlayer(state);
        // Starts the polling that copies the renderer's state into the aggregator. Every waitFor
        // check below depends on it, and it is stopped at the end of the test.
        player.startStateUpdater();
        RendererAVTransport transport = mRenderer.getAVTransport();

        // With UriType.PUBLIC, the metadata sent to the renderer must carry no size= attribute.
        await(player.load(new VideoItemBuilder("url", STREAM, Long.MAX_VALUE,
                DlnaConfig.ProtocolInfo.DEFAULT_PROTOCOL_INFO)
                .setTitle("News").setCreator("Channel 1").setArtUri(URI.create(""))
                .setUriType(ResExt.UriType.PUBLIC).create()));
        assertEquals(STREAM, transport.getUri());
        assertTrue(transport.getMetaData().contains("News"));
        assertFalse("a public stream has no size", transport.getMetaData().contains("size="));
        assertEquals(TransportState.PLAYING, transport.getState());
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // The duration must equal TRACK_SECONDS in milliseconds and the position must have
                // reached at least one second. Together they show the updater is polling a playing
                // track.
                return state.getState(DurationState.class).getValue() == RendererAVTransport.TRACK_SECONDS * 1000
                        && state.getState(PositionState.class).getValue() >= 1000;
            }
        });

        await(player.pause());
        assertEquals(TransportState.PAUSED_PLAYBACK, transport.getState());
        // The seek goes to 125000 ms while paused. The polled state must then show both that
        // position and PAUSE.
        await(player.seek(125000));
        assertEquals(125000, transport.getPositionMillis());
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return state.getState(PositionState.class).getValue() == 125000
                        && state.getState(PlayingState.class).getValue() == PlayingState.State.PAUSE;
            }
        });

        await(player.start());
        assertEquals(TransportState.PLAYING, transport.getState());

        // setVolume resolves to the volume it set, here 30.
        assertEquals(Integer.valueOf(30), await(player.setVolume(30)));
        assertEquals(30, mRenderer.getRenderingControl().getVolume());
        // Resetting the local volume to 0 first means the wait below can only pass if updateVolume
        // fetched 30 from the renderer.
        state.putState(new VolumeState(0));
        player.updateVolume();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return state.getState(VolumeState.class).getValue() == 30;
            }
        });

        await(player.stop());
        assertEquals(TransportState.STOPPED, transport.getState());
        // After stop, the polled state must report STOP and a position of 0.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return state.getState(PlayingState.class).getValue() == PlayingState.State.STOP
                        && state.getState(PositionState.class).getValue() == 0;
            }
        });
        player.stopStateUpdater();
    }

    @Test
    public void refusedCommandFailsAndRestoresThePlayingState() throws Exception {
        // Nothing has been loaded, so the renderer is still in NO_MEDIA_PRESENT and refuses pause.
        MediaStateAggregator state = Dlna.getInstance().getFactory().createRendererState();
        IRemotePlayerUpnp player = createPlayer(state);
        Throwable error = awaitFailure(player.pause());
        assertNotNull(error);
        // After the failure, the local playing state must read STOP, the same as before the
        // command.
        assertEquals(PlayingState.State.STOP, state.getState(PlayingState.class).getValue());
        assertEquals(TransportState.NO_MEDIA_PRESENT, mRenderer.getAVTransport().getState());
    }

    /** The player as MediaPlayerDlna gets it: control point and renderer from the UPnP service. */
    private static IRemotePlayerUpnp createPlayer(MediaStateAggregator state) {
        // Uses the first device in the connector's list. The list holds only the one renderer, as
        // the discovery test asserts.
        IFactory factory = Dlna.getInstance().getFactory();
        IUpnpDevice renderer = Dlna.getInstance().getUpnpServiceController().getServiceConnector()
                .getDeviceList().get(0);
        return factory.createRemotePlayer(factory.createControlPoint(), renderer, state);
    }

    /**
     * Blocks until the result arrives and returns its value. A failure is rethrown as an
     * AssertionError with the cause attached.
     */
    private static <T> T await(PendingResult<T> result) throws Exception {
        final AtomicReference<T> value = new AtomicReference<T>();
        Throwable error = waitResult(result, value);
        if (error != null) {
            throw new AssertionError("Command failed", error);
        }
        return value.get();
    }

    /**
     * The mirror image of await: success becomes an AssertionError, and the error is returned for
     * inspection.
     */
    private static Throwable awaitFailure(PendingResult<?> result) throws Exception {
        Throwable error = waitResult(result, new AtomicReference<Object>());
        if (error == null) {
            throw new AssertionError("Command succeeded");
        }
        return error;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Throwable waitResult(PendingResult result, final AtomicReference value) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        result.setResultCallback(new ICallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                value.set(result);
                done.countDown();
            }

            @Override
            public void onFailure(Throwable e) {
                error.set(e);
                done.countDown();
            }
        });
        // Fails when neither callback has run within ten seconds.
        assertTrue("no answer from the renderer", done.await(10, TimeUnit.SECONDS));
        return error.get();
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Checks the condition before each sleep, so a condition that already holds returns at once.
     * Otherwise it re-polls every 100 ms and fails once ten seconds have passed.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("the polled state did not follow the renderer", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
