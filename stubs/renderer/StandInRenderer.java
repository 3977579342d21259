package renderer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * Stand-in for a DLNA renderer on the network (a TV or a speaker): a jUPnP MediaRenderer device
 * with AVTransport ({@link RendererAVTransport}) and RenderingControl
 * ({@link RendererRenderingControl}) holding real state, served over HTTP on a loopback port. It
 * sends and hears no multicast: {@link #announceTo} does what its SSDP announcement would make a
 * control point do, fetch its descriptors.
 */
public class StandInRenderer {

    public static final String FRIENDLY_NAME = "Stand-in renderer";
    public static final UDN UDN = new UDN("calvezo-stand-in-renderer");

    private final UpnpService mUpnpService;
    private final LocalDevice mDevice;
    private final RendererAVTransport mAVTransport = new RendererAVTransport();
    private final RendererRenderingControl mRenderingControl = new RendererRenderingControl();

    private StandInRenderer() throws Exception {
        mUpnpService = new UpnpServiceImpl(new LoopbackConfiguration());
        mUpnpService.startup();
        mDevice = new LocalDevice(new DeviceIdentity(UDN), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(FRIENDLY_NAME, new ManufacturerDetails("CalveZoTV stand-ins"),
                        new ModelDetails("Stand-in renderer", "DLNA renderer stand-in", "1")),
                new LocalService[] {bind(RendererAVTransport.class, mAVTransport),
                        bind(RendererRenderingControl.class, mRenderingControl)});
        mUpnpService.getRegistry().addDevice(mDevice);
    }

    /**
     * Starts a renderer on a free loopback port.
     */
    public static StandInRenderer start() throws Exception {
        return new StandInRenderer();
    }

    public void stop() {
        mUpnpService.shutdown();
    }

    /**
     * The URL of the device description.
     */
    public URL getDescriptorUrl() throws Exception {
        int port = mUpnpService.getRouter().getActiveStreamServers(null).get(0).getPort();
        return new URL("http", "127.0.0.1", port,
                mUpnpService.getConfiguration().getNamespace().getDescriptorPathString(mDevice));
    }

    /**
     * Makes the given UPnP stack (a control point) fetch this renderer's descriptors and add it to
     * its registry, as it would on hearing the renderer's SSDP announcement.
     */
    public void announceTo(UpnpService controlPoint) throws Exception {
        RemoteDevice device = new RemoteDevice(new RemoteDeviceIdentity(UDN, 1800, getDescriptorUrl(), null,
                InetAddress.getByName("127.0.0.1")));
        // On a real announcement the control point runs this on its executor. Here it runs on the
        // caller's thread and returns once done.
        new RetrieveRemoteDescriptors(controlPoint, device).run();
    }

    public RendererAVTransport getAVTransport() {
        return mAVTransport;
    }

    public RendererRenderingControl getRenderingControl() {
        return mRenderingControl;
    }

    @SuppressWarnings("unchecked")
    private static <T> LocalService<T> bind(Class<T> type, final T implementation) {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager<T>(service, type) {
            @Override
            protected T createServiceInstance() {
                return implementation;
            }
        });
        return service;
    }

    /**
     * The renderer's UPnP stack: the HTTP server on the loopback address only; no multicast, no
     * datagrams, no HTTP client (it sends no events).
     */
    private static class LoopbackConfiguration extends DefaultUpnpServiceConfiguration {

        LoopbackConfiguration() {
            super(false);
        }

        @Override
        public StreamClient createStreamClient() {
            return null;
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return new LoopbackStreamServer();
        }

        @Override
        public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
            return null;
        }

        @Override
        public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
            return null;
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    // jUPnP's own factory skips loopback interfaces; this one keeps nothing else.
                    return iface.isLoopback() && iface.isUp();
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
                    return address instanceof Inet4Address && address.isLoopbackAddress();
                }
            };
        }
    }
}
