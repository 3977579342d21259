package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' {@code GoogleApiClient} (play-services-base is not served).
 * {@link #connect()} connects the added APIs' clients and then, on the main thread, tells the
 * connection callbacks (onConnected with a null hint) or the failure listeners;
 * {@link #disconnect()} disconnects them.
 */
public final class GoogleApiClient {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Api<?>, Api.Client> mClients = new LinkedHashMap<Api<?>, Api.Client>();
    private final ArrayList<ConnectionCallbacks> mConnectionCallbacks;
    private final ArrayList<OnConnectionFailedListener> mConnectionFailedListeners;
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
        mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mConnectionFailedListeners);
        for (Map.Entry<Api<?>, Object> api : builder.mApis.entrySet()) {
            mClients.put(api.getKey(), api.getKey().buildClient(mContext, api.getValue(), this));
        }
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                for (Api.Client client : mClients.values()) {
                    if (result == ConnectionResult.SUCCESS) {
                        result = client.connect();
                    }
                }
                if (result == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mConnectionCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mConnectionFailedListeners)) {
                        listener.onConnectionFailed(new ConnectionResult(result));
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        if (mConnected) {
            mConnected = false;
            for (Api.Client client : mClients.values()) {
                client.disconnect();
            }
        }
    }

    /**
     * Unlike the library, there is no isConnecting, reconnect or blockingConnect here, and
     * listeners can only be added through the builder.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Stand-in plumbing: the client of an added API, or null.
     */
    public Api.Client getClient(Api<?> api) {
        return mClients.get(api);
    }

    /**
     * Hears of the connection.
     */
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(android.os.Bundle connectionHint);

        /**
         * Nothing in this stub calls onConnectionSuspended, unlike the library, which calls it
         * when the connection to Play services drops.
         */
        void onConnectionSuspended(int cause);
    }

    /**
     * Hears of a failed connection.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Builds a client with its APIs and listeners.
     */
    public static final class Builder {
        private final Context mContext;
        private final Map<Api<?>, Object> mApis = new LinkedHashMap<Api<?>, Object>();
        private final ArrayList<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final ArrayList<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            if (options == null) {
                throw new NullPointerException("Null options are not permitted for this Api");
            }
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            mConnectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (mApis.isEmpty()) {
                throw new IllegalArgumentException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }
}
