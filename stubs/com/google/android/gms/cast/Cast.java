/*
 * Offers fewer Cast API calls than Google Play services: there is no joinApplication, volume or
 * mute control, or application metadata. Every call goes to the single in-process cast device
 * rather than to a device on the network.
 */
package com.google.android.gms.cast;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Stand-in for Google Play services' {@code Cast} (play-services-cast is not served): the Cast API
 * of a {@link GoogleApiClient}, talking to the one stand-in cast device
 * ({@link StandInCastDevice}) in this process. Calls need a connected client (else
 * IllegalStateException, as in the library) and answer through {@link PendingResult}s.
 */
public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API", new Api.ClientBuilder<CastOptions>() {
        @Override
        public Api.Client buildClient(Context context, CastOptions options, GoogleApiClient apiClient) {
            return new CastClient(options.mCastDevice, options.mListener);
        }
    });

    public static final CastApi CastApi = new CastApi() {
        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            final CastClient castClient = CastClient.of(client);
            return ReadyResult.application(castClient.getDevice().launch(castClient, applicationId, relaunchIfRunning));
        }

        @Override
        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            final CastClient castClient = CastClient.of(client);
            return ReadyResult.of(castClient.getDevice().leave(castClient));
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            final CastClient castClient = CastClient.of(client);
            return ReadyResult.of(castClient.getDevice().stopApplication(castClient));
        }

        @Override
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            final CastClient castClient = CastClient.of(client);
            return ReadyResult.of(castClient.getDevice().sendMessage(castClient, namespace, message));
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            CastClient.of(client).setMessageReceivedCallbacks(namespace, callbacks);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            CastClient.of(client).setMessageReceivedCallbacks(namespace, null);
        }

        // Only checks that the client is connected; unlike Play services, no status request is
        // sent and no listener callback follows.
        @Override
        public void requestStatus(GoogleApiClient client) throws IOException, IllegalStateException {
            CastClient.of(client);
        }
    };

    private Cast() {
    }

    /**
     * The calls of the Cast API.
     */
    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning);

        PendingResult<Status> leaveApplication(GoogleApiClient client);

        PendingResult<Status> stopApplication(GoogleApiClient client);

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException, IllegalStateException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException, IllegalArgumentException;

        void requestStatus(GoogleApiClient client) throws IOException, IllegalStateException;
    }

    /**
     * The result of launching or joining a receiver application.
     */
    public interface ApplicationConnectionResult extends Result {
    }

    /**
     * Gets the messages of a namespace.
     */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /**
     * Hears of the receiver application.
     */
    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    /**
     * The options of the Cast API: the device and the listener.
     */
    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        final CastDevice mCastDevice;
        final Listener mListener;

        private CastOptions(Builder builder) {
            mCastDevice = builder.mCastDevice;
            mListener = builder.mListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        /**
         * Builds the options.
         */
        public static final class Builder {
            private final CastDevice mCastDevice;
            private final Listener mListener;

            private Builder(CastDevice castDevice, Listener listener) {
                if (castDevice == null) {
                    throw new NullPointerException("CastDevice parameter cannot be null");
                }
                if (listener == null) {
                    throw new NullPointerException("CastListener parameter cannot be null");
                }
                mCastDevice = castDevice;
                mListener = listener;
            }

            /**
             * The flag is ignored, so no verbose logging is turned on as it is in Play services.
             */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }
}
