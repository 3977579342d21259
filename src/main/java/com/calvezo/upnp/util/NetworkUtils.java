package com.calvezo.upnp.util;

import android.content.Context;

import com.calvezo.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;

import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * The device's own address on the local network (Wi-Fi or LAN), where it serves media to renderers.
 */
public final class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getName();

    private NetworkUtils() {
    }

    /**
     * The IPv4 address of the first interface that is up and not loopback, or null when there is
     * none. jUPnP's {@code org.jupnp.network.useInterfaces} setting, when given, names the
     * interfaces to use instead, as for the UPnP stack.
     */
    public static InetAddress getLocalIpAddress(Context context) {
        // This is the same system property jUPnP reads, so media is served on the interfaces the
        // UPnP stack uses.
        String useInterfaces = System.getProperty(NetworkAddressFactory.SYSTEM_PROPERTY_NET_IFACES);
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // With the property set, the listed names are used as given, loopback included.
                // Names must match exactly, so a space after a comma makes that entry never match.
                boolean usable = useInterfaces != null
                        ? Arrays.asList(useInterfaces.split(",")).contains(networkInterface.getName())
                        : !networkInterface.isLoopback();
                if (!networkInterface.isUp() || !usable) {
                    continue;
                }
                // The interface's first IPv4 address wins; IPv6 addresses are skipped.
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "Cannot list the network interfaces", e);
        }
        // Also reached when listing the interfaces fails.
        return null;
    }
}
