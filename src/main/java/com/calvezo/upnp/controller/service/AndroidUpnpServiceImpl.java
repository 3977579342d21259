/*
 * Hosts a jUPnP control point inside an Android service. onCreate takes a Wi-Fi multicast lock and
 * starts the UPnP stack with the Configuration below; onDestroy shuts the stack down and then
 * releases the lock. Bound clients reach the running service, its registry and its control point
 * through the Binder. Configuration swaps in a stream client built on the Apache HTTP client,
 * creates no stream server, and relaxes interface and address selection for the interfaces listed
 * in useInterfaces.
 */
package com.calvezo.upnp.controller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.calvezo.upnp.transport.StreamClientImpl;
import com.calvezo.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * The Android service hosting the app's UPnP stack (a jUPnP control point) while it is bound; its
 * binder is an {@link AndroidUpnpService}. Holds a Wi-Fi multicast lock for SSDP discovery.
 */
public class AndroidUpnpServiceImpl extends Service {

    private static final String TAG = AndroidUpnpServiceImpl.class.getName();

    private UpnpService mUpnpService;
    /**
     * Wi-Fi may drop multicast packets unless this lock is held, and SSDP discovery depends on
     * them.
     */
    private WifiManager.MulticastLock mMulticastLock;
    private final IBinder mBinder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifiManager.createMulticastLock(TAG);
        // The lock is not reference counted, so the single release in onDestroy frees it whatever
        // number of acquires came before.
        mMulticastLock.setReferenceCounted(false);
        mMulticastLock.acquire();
        // The stack starts in onCreate, so it already runs when onBind hands out the binder.
        mUpnpService = new UpnpServiceImpl(new Configuration());
        mUpnpService.startup();
        Log.i(TAG, "UPnP service started.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Steps run in the reverse order of onCreate: the stack stops first, then the multicast
        // lock is released.
        mUpnpService.shutdown();
        mMulticastLock.release();
        Log.i(TAG, "UPnP service stopped.");
        super.onDestroy();
    }

    /**
     * The binder handed to the clients.
     */
    private class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public UpnpService get() {
            // Every client gets the same UpnpService, which exists from onCreate until onDestroy.
            return mUpnpService;
        }

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return mUpnpService.getConfiguration();
        }

        @Override
        public Registry getRegistry() {
            return mUpnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return mUpnpService.getControlPoint();
        }
    }

    /**
     * UPnP configuration of a control point: HTTP requests go through the Apache HTTP client
     * ({@link StreamClientImpl}); no HTTP server, since no event subscription is made. The network
     * interfaces named in jUPnP's {@code org.jupnp.network.useInterfaces} setting are used even
     * when they are loopback interfaces.
     */
    static class Configuration extends DefaultUpnpServiceConfiguration {

        Configuration() {
            super(false);
        }

        @Override
        public StreamClient createStreamClient() {
            // The stream client runs on the base configuration's synchronous protocol executor;
            // the empty anonymous subclass only makes the abstract configuration class
            // instantiable.
            return new StreamClientImpl(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
            });
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return null;
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    // An interface named in useInterfaces is used whenever it is up, bypassing the
                    // base class checks such as its exclusion of loopback; any other interface is
                    // judged by the base class.
                    return useInterfaces.contains(iface.getName())
                            ? iface.isUp() : super.isUsableNetworkInterface(iface);
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
                    return useInterfaces.contains(networkInterface.getName()) && address.isLoopbackAddress()
                            ? address instanceof Inet4Address
                            : super.isUsableAddress(networkInterface, address);
                }
            };
        }
    }
}
