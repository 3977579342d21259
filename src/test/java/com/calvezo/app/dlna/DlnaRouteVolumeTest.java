/*
 * Sends volume control intents through DlnaRouteControlRequestFactory to the first device in
 * Dlna's service connector and checks both the replies and the renderer's own state. Each reply
 * arrives on a MediaRouter callback, which queues a Bundle on success or the error string on
 * failure. The test polls that queue for at most ten seconds, so a reply that never comes yields
 * null and the test errors. StandInDlna.start returns the renderer that tearDown stops, which lets
 * the test read the renderer's rendering control directly.
 */
package com.calvezo.app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.calvezo.upnp.controller.main.Dlna;
import com.calvezo.upnp.model.device.IUpnpDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.controlpoint.ControlPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.StandInDlna;
import renderer.StandInRenderer;

/** J7: the DLNA route's SetVolume and GetVolume control requests reach the renderer. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRouteVolumeTest {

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
    public void setVolumeThenGetVolume() throws Exception {
        ControlPoint controlPoint = Dlna.getInstance().getFactory().createControlPoint();
        IUpnpDevice renderer = Dlna.getInstance().getUpnpServiceController().getServiceConnector()
                .getDeviceList().get(0);
        DlnaRouteControlRequestFactory factory = new DlnaRouteControlRequestFactory();
        BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

        Intent set = new Intent("SetVolume").putExtra("VolumeLevel", 40);
        factory.create(set, controlPoint, renderer, callback(answers)).execute();
        // The SetVolume reply itself carries the level, under the GetVolume request's extra key.
        assertEquals(40, ((Bundle) answers.poll(10, TimeUnit.SECONDS))
                .getInt(DlnaRouteGetVolumeControlRequest.EXTRA_VOLUME_LEVEL));
        // Checks that 40 reached the renderer, not just the reply.
        assertEquals(40, mRenderer.getRenderingControl().getVolume());

        factory.create(new Intent(DlnaRouteGetVolumeControlRequest.CONTROL_ACTION), controlPoint, renderer,
                callback(answers)).execute();
        assertEquals(40, ((Bundle) answers.poll(10, TimeUnit.SECONDS))
                .getInt(DlnaRouteGetVolumeControlRequest.EXTRA_VOLUME_LEVEL));

        try {
            // A SetVolume intent without VolumeLevel must be refused by create, before execute;
            // the empty queue shows no callback ran.
            factory.create(new Intent("SetVolume"), controlPoint, renderer, callback(answers));
            throw new AssertionError("a volume request without a level was accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(answers.isEmpty());
        }
    }

    /**
     * onError queues a String instead of a Bundle, so an error reply makes the test's Bundle cast
     * throw.
     */
    private static MediaRouter.ControlRequestCallback callback(final BlockingQueue<Object> answers) {
        return new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                answers.add(data);
            }

            @Override
            public void onError(String error, Bundle data) {
                answers.add(error);
            }
        };
    }
}
