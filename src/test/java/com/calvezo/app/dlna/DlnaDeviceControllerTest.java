/*
 * Checks DlnaDeviceController's MediaRouter callback. Selecting a route whose id is
 * StandInRenderer.UDN must find that renderer and complete the control-point future with the
 * control point of Dlna's running UPnP service. Unselecting must clear the renderer and leave the
 * future pending again. StandInDlna is started before the test and stopped after it, so the
 * renderer exists while the route is selected. The route comes from an anonymous provider whose
 * descriptor holds one route, named TV.
 */
package com.calvezo.app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.calvezo.upnp.controller.main.Dlna;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.StandInDlna;
import renderer.StandInRenderer;

/** J8: selecting the renderer's route hands out the control point; unselecting resets it. */
@RunWith(RobolectricTestRunner.class)
public class DlnaDeviceControllerTest {

    @Before
    public void setUp() throws Exception {
        StandInDlna.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        StandInDlna.stop();
    }

    @Test
    public void selectedRouteGivesTheRendererAndControlPoint() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaRouter router = MediaRouter.getInstance(context);
        // An empty anonymous subclass is enough: the test only needs a provider that can publish a
        // descriptor.
        MediaRouteProvider provider = new MediaRouteProvider(context) {
        };
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder(StandInRenderer.UDN.toString(), "TV").build())
                .build());
        router.addProvider(provider);
        // The router takes in the provider's routes on the main looper, so the looper is idled
        // before getRoutes is read.
        ShadowLooper.idleMainLooper();
        MediaRouter.RouteInfo route = null;
        // Keeps the last route named TV; if none matches, route stays null and the callbacks
        // receive null.
        for (MediaRouter.RouteInfo candidate : router.getRoutes()) {
            if (candidate.getName().equals("TV")) {
                route = candidate;
            }
        }

        DlnaDeviceController controller = new DlnaDeviceController();
        assertFalse(controller.getControlPointFuture().isDone());
        controller.getMediaRouterCallback().onRouteSelected(router, route);
        assertEquals(StandInRenderer.FRIENDLY_NAME, controller.getRenderer().getFriendlyName());
        assertTrue(controller.getControlPointFuture().isDone());
        // assertSame: the future must hold the very control point of the running service, not an
        // equal or new one.
        assertSame(Dlna.getInstance().getUpnpServiceController().getServiceConnector().getUpnpService()
                .getControlPoint(), controller.getControlPointFuture().get());

        controller.getMediaRouterCallback().onRouteUnselected(router, route);
        assertEquals(null, controller.getRenderer());
        assertFalse(controller.getControlPointFuture().isDone());
    }
}
