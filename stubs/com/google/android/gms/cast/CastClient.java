/*
 * Connects a client only to the single in-process device with the same id. Any other CastDevice
 * fails at once with NETWORK_ERROR instead of being sought over the network as Play services does.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Google Play services cast stand-in: one GoogleApiClient's connection to the
 * stand-in cast device, with its message callbacks and the receiver application it has joined.
 */
final class CastClient implements Api.Client {
    private static final String NAMESPACE_PREFIX = "urn:x-cast:";
    /** ConnectionResult.NETWORK_ERROR */
    private static final int NETWORK_ERROR = 7;

    private final CastDevice mCastDevice;
    private final Cast.Listener mListener;
    private final Map<String, Cast.MessageReceivedCallback> mMessageCallbacks = new HashMap<String, Cast.MessageReceivedCallback>();
    private StandInCastDevice mDevice;
    private String mApplicationId;

    CastClient(CastDevice castDevice, Cast.Listener listener) {
        mCastDevice = castDevice;
        mListener = listener;
    }

    /**
     * The Cast client of a connected GoogleApiClient.
     */
    static CastClient of(GoogleApiClient apiClient) {
        final CastClient client = (CastClient) apiClient.getClient(Cast.API);
        if (client == null) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use the Cast API");
        }
        if (!apiClient.isConnected() || client.mDevice == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client;
    }

    @Override
    public int connect() {
        final StandInCastDevice device = StandInCastDevice.getInstance();
        if (!device.getCastDevice().equals(mCastDevice)) {
            return NETWORK_ERROR;
        }
        mDevice = device;
        mDevice.connected(this);
        return ConnectionResult.SUCCESS;
    }

    @Override
    public void disconnect() {
        if (mDevice != null) {
            mDevice.disconnected(this);
            mDevice = null;
        }
        mMessageCallbacks.clear();
        mApplicationId = null;
    }

    StandInCastDevice getDevice() {
        return mDevice;
    }

    Cast.Listener getListener() {
        return mListener;
    }

    synchronized String getApplicationId() {
        return mApplicationId;
    }

    synchronized void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    synchronized void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) {
        if (namespace == null || !namespace.startsWith(NAMESPACE_PREFIX) || namespace.length() == NAMESPACE_PREFIX.length()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (callbacks == null) {
            mMessageCallbacks.remove(namespace);
        } else {
            mMessageCallbacks.put(namespace, callbacks);
        }
    }

    synchronized Cast.MessageReceivedCallback getMessageReceivedCallbacks(String namespace) {
        return mMessageCallbacks.get(namespace);
    }
}
