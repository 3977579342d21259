package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services' {@code Api} (play-services-base is not served): one API a
 * {@link GoogleApiClient} can use, with its options. {@link ClientBuilder} and {@link Client}
 * are the stand-in's plumbing: the API's client the GoogleApiClient connects and disconnects.
 */
public final class Api<O extends Api.ApiOptions> {
    private final String mName;
    private final ClientBuilder<O> mClientBuilder;

    public Api(String name, ClientBuilder<O> clientBuilder) {
        mName = name;
        mClientBuilder = clientBuilder;
    }

    Client buildClient(Context context, Object options, GoogleApiClient apiClient) {
        @SuppressWarnings("unchecked")
        final O apiOptions = (O) options;
        return mClientBuilder.buildClient(context, apiOptions, apiClient);
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Options of an API.
     */
    public interface ApiOptions {
        /**
         * Options that must be given.
         */
        interface HasOptions extends ApiOptions {
        }
    }

    /**
     * Makes an API's client for a GoogleApiClient.
     */
    public interface ClientBuilder<O> {
        Client buildClient(Context context, O options, GoogleApiClient apiClient);
    }

    /**
     * An API's connection, connected and disconnected with its GoogleApiClient.
     */
    public interface Client {
        /**
         * Connects; returns a ConnectionResult code.
         */
        int connect();

        void disconnect();
    }
}
