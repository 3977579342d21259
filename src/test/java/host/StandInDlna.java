package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.calvezo.upnp.controller.discovery.IDeviceDiscoveryObserver;
import com.calvezo.upnp.controller.main.Dlna;
import com.calvezo.upnp.controller.service.AndroidUpnpServiceImpl;
import com.calvezo.upnp.controller.service.IUpnpServiceController;
import com.calvezo.upnp.model.device.IUpnpDevice;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import renderer.StandInRenderer;

/**
 * Brings up the DLNA renderer stand-in and the app's UPnP service on loopback for tests and the
 * start. Robolectric does not run bound services, so the host creates the service and hands its
 * binder to the app's bindService; jUPnP's interface setting points the app's stack at loopback.
 */
public final class StandInDlna {

    private static StandInRenderer sRenderer;
    private static ServiceController<AndroidUpnpServiceImpl> sService;

    private StandInDlna() {
    }

    /**
     * Starts the renderer, binds the app's UPnP service as the DLNA route provider does, and
     * announces the renderer to it.
     */
    public static StandInRenderer start(Application app) throws Exception {
        // Set before the service is created below, so that the jUPnP stack it builds uses only the
        // loopback interface.
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        sRenderer = StandInRenderer.start();
        Intent intent = new Intent(app, AndroidUpnpServiceImpl.class);
        // The app's bindService gets this service's binder only through the shadow mapping below.
        // It must be registered before resume, which binds the service.
        sService = Robolectric.buildService(AndroidUpnpServiceImpl.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AndroidUpnpServiceImpl.class), sService.get().onBind(intent));
        IUpnpServiceController controller = Dlna.getInstance().getUpnpServiceController();
        controller.resume(app);
        // Runs the onServiceConnected that Robolectric posts to the main looper; until then the
        // connector has no UPnP service to use.
        ShadowLooper.idleMainLooper();
        // The registry tells its listeners on its own threads: wait until the discovery has it.
        final CountDownLatch discovered = new CountDownLatch(1);
        IDeviceDiscoveryObserver observer = new IDeviceDiscoveryObserver() {
            @Override
            public void addedDevice(IUpnpDevice device) {
                discovered.countDown();
            }

            @Override
            public void removedDevice(IUpnpDevice device) {
            }
        };
        // The observer is added before the announcement, so an addedDevice that fires at once is
        // not missed.
        controller.getRendererDiscovery().addObserver(observer);
        sRenderer.announceTo(controller.getServiceConnector().getUpnpService().get());
        // Waits at most 10 seconds. The observer is removed whether or not the renderer was found.
        boolean found = discovered.await(10, TimeUnit.SECONDS);
        controller.getRendererDiscovery().removeObserver(observer);
        if (!found) {
            throw new IllegalStateException("The app did not discover the renderer stand-in");
        }
        return sRenderer;
    }

    /**
     * Pauses the controller before its service is destroyed. The null checks let stop run after a
     * start that failed or never ran, and clearing the fields lets start run again.
     */
    public static void stop() {
        Dlna.getInstance().getUpnpServiceController().pause();
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        if (sRenderer != null) {
            sRenderer.stop();
            sRenderer = null;
        }
    }
}
