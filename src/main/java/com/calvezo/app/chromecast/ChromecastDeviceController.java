/*
 * Connects the app to a Google Cast receiver as the selected media route changes, and tears the
 * receiver application down again when the route is dropped. Selecting a route builds a
 * GoogleApiClient for that route's cast device; once it connects, the receiver's status is
 * requested and the receiver application is launched, after which a custom message channel is
 * registered. Callers obtain the connected client through a future that is replaced on every route
 * selection and completed either with the client or with a ConnectionLostException. Unselecting a
 * route sends a disconnect message over the custom channel, then leaves or stops the application,
 * and receiver lifecycle changes are posted as events on the default EventBus.
 */
package com.calvezo.app.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.calvezo.app.mediaplayer.MediaPlayerChromecast;
import com.calvezo.app.mediaplayer.MediaPlayerException;
import com.calvezo.app.upnp.AOutputDeviceController;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * DeviceController class for Chromecast
 */
public final class ChromecastDeviceController extends AOutputDeviceController {

    public static final String RECEIVER_APPLICATION_ID = "YOUR_CAST_APP_ID";
    private static final String TAG = ChromecastDeviceController.class.getName();

    /**
     * Remote-playback control category derived from the receiver id; a MediaRouteSelector built
     * with it matches only routes able to run this receiver.
     */
    public static final String CONTROL_CATEGORY = CastMediaControlIntent.categoryForRemotePlayback(RECEIVER_APPLICATION_ID);

    private final EventBus mEventBus;
    private final Context mContext;

    /**
     * Client for the currently selected cast device; replaced on each route selection and set to
     * null when the selected route has no cast device.
     */
    private GoogleApiClient mApiClient;
    /**
     * Created anew in initApiClient, completed by launchCastApp or failApiClientFuture, and
     * cleared after the receiver application stops. A Guava SettableFuture keeps only its first
     * result, so later set or setException calls on a completed future have no effect.
     */
    private SettableFuture<GoogleApiClient> mApiClientSettableFuture;
    /**
     * Set only after the receiver application launches; while null, releaseCastApp stops the
     * application directly instead of sending a disconnect message first.
     */
    private CustomChannel mCustomChannel;

    public ChromecastDeviceController(final Context context) {
        mContext = context;

        // Add callback routine
        this.setMediaRouterCallback(new MediaRouterCallback());
        mEventBus = EventBus.getDefault();
    }

    /**
     * Launch our custom application on Google Cast Device
     */
    private void launchCastApp() {
        if (mApiClient != null) {
            ResultCallback<Cast.ApplicationConnectionResult> resultCallback = new ResultCallback<Cast.ApplicationConnectionResult>() {
                @Override
                public void onResult(Cast.ApplicationConnectionResult applicationConnectionResult) {
                    final Status status = applicationConnectionResult.getStatus();
                    // A missing status is treated as success, so the future then completes with
                    // the client.
                    if (status == null || status.isSuccess()) {
                        if (mApiClientSettableFuture != null) {
                            // Completing the future hands the connected client to whoever waits on
                            // getApiClientFuture; the custom channel is registered right after.
                            mApiClientSettableFuture.set(mApiClient);
                            initCustomChannel();
                        }
                    } else {
                        if (mApiClientSettableFuture != null) {
                            mApiClientSettableFuture.setException(new MediaPlayerException.ConnectionLostException("Connection to application failed launchApplication()"));
                        }
                    }
                }
            };
            // The false argument asks Cast not to relaunch the receiver application if it is
            // already running, so an existing session is joined.
            PendingResult<Cast.ApplicationConnectionResult> result = Cast.CastApi.launchApplication(mApiClient, RECEIVER_APPLICATION_ID, false);
            result.setResultCallback(resultCallback);
        }
    }

    private void initCustomChannel() {
        mCustomChannel = new CustomChannel();
        try {
            // An IOException is only logged, leaving mCustomChannel set, so releaseCastApp will
            // still try to send the disconnect message over it.
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mCustomChannel.getNamespace(), mCustomChannel);
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating channel", e);
        }
    }

    /**
     * Does nothing unless the client is connected. With a custom channel it first tells the
     * receiver about the disconnect, then leaves the application on success, and falls back to
     * stopping it when the message fails.
     */
    private void releaseCastApp() {
        if (mApiClient != null && mApiClient.isConnected()) {
            if (mCustomChannel == null) {
                stopCastApp();
            } else {
                final Map<String, String> data = new HashMap<String, String>();
                data.put("type", "disconnect");

                // Serialises to a one-field object whose type is disconnect, sent on the custom
                // namespace.
                final String dataString = new JSONObject(data).toString();

                final ResultCallback<Status> customResultCallback = new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            // Leaving drops this sender while the receiver application keeps
                            // running, unlike stopApplication; both paths report back through
                            // mStopCallback.
                            PendingResult<Status> result = Cast.CastApi.leaveApplication(mApiClient);
                            result.setResultCallback(mStopCallback);
                        } else {
                            stopCastApp();
                        }
                    }
                };
                final PendingResult<Status> result = Cast.CastApi.sendMessage(mApiClient, mCustomChannel.getNamespace(), dataString);
                result.setResultCallback(customResultCallback);
            }
        }
    }

    /**
     * Shared ending of the leave and stop paths: on success the future is dropped, so
     * getApiClientFuture returns null until the next route selection, and a ReceiverStoppedEvent
     * is posted; failure goes to onError.
     */
    private final ResultCallback<Status> mStopCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            if (status.isSuccess()) {
                mApiClientSettableFuture = null;
                mEventBus.post(new MediaPlayerChromecast.ReceiverEvent.ReceiverStoppedEvent());
            } else {
                onError("Failed to stop cast application!");
            }
        }
    };

    private void stopCastApp() {
        if (mApiClient != null && mApiClient.isConnected()) {
            PendingResult<Status> result = Cast.CastApi.stopApplication(mApiClient);
            result.setResultCallback(mStopCallback);
        }
    }

    /**
     * Initalize mApiClient, it acts as interface between local app
     * and Device on which output Chromecast will be shown
     *
     * @param route the selected media route
     */
    private void initApiClient(final MediaRouter.RouteInfo route) {
        // A new future for each selection, so callers must fetch it again after each route change;
        // the previous future is abandoned, not completed.
        mApiClientSettableFuture = SettableFuture.create();

        final GoogleApiClient.ConnectionCallbacks apiClientConnectionCallbacks = new ApiClientConnectionCallbacks();
        final ApiClientConnectionFailedListener apiClientConnectionFailedListener = new ApiClientConnectionFailedListener();

        // The route's extras carry the CastDevice; a route without one yields null here.
        final CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
        if (castDevice == null) {
            // Without a device the future fails, listeners are told the receiver stopped, and the
            // previous client, if connected, is disconnected and dropped.
            failApiClientFuture("No cast device for selected route!");
            mEventBus.post(new MediaPlayerChromecast.ReceiverEvent.ReceiverStoppedEvent());
            if (mApiClient != null && mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            mApiClient = null;
        } else {
            Log.d(TAG, "Acquiring controller for " + castDevice);

            try {
                final Cast.CastOptions.Builder apiOptionsBuilder =
                        Cast.CastOptions.builder(castDevice, new CastListener());
                apiOptionsBuilder.setVerboseLoggingEnabled(true);

                mApiClient = new GoogleApiClient.Builder(mContext)
                        .addApi(Cast.API, apiOptionsBuilder.build())
                        .addConnectionCallbacks(apiClientConnectionCallbacks)
                        .addOnConnectionFailedListener(apiClientConnectionFailedListener)
                        .build();
                // connect returns at once; the outcome arrives later through
                // ApiClientConnectionCallbacks or ApiClientConnectionFailedListener.
                mApiClient.connect();
            } catch (IllegalStateException ignored) {
                // An IllegalStateException from building or connecting fails the new future and is
                // reported through onError.
                failApiClientFuture("Failed to initialize Google API client!");
                onError("Failed to initialize Google API client!");
            }
        }
    }

    /**
     * Returns null before the first route selection and after a successful stop; otherwise the
     * future from the latest initApiClient call.
     */
    public ListenableFuture<GoogleApiClient> getApiClientFuture() {
        return mApiClientSettableFuture;
    }

    /**
     * No-op when there is no future; if the future already holds the client, SettableFuture
     * ignores the exception.
     */
    private void failApiClientFuture(final String message) {
        if (mApiClientSettableFuture != null) {
            mApiClientSettableFuture.setException(new MediaPlayerException.ConnectionLostException(message));
        }
    }

    /**
     * Connects to or releases the cast application when a media route is selected or unselected
     */
    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            initApiClient(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            releaseCastApp();
        }
    }

    /**
     * Event listened for ConnectionStatus of application running on Google Cast Device
     */
    private class CastListener extends Cast.Listener {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            // 2005: application is no longer running on the receiver
            if (statusCode == 2005) {
                Log.i(TAG, "Application is no longer running, setting default route!");
                final MediaRouter mediaRouter = OutputDeviceManager.getInstance().getMediaRouter();
                // Selecting the default route moves the MediaRouter off the cast route, which
                // fires onRouteUnselected and so runs releaseCastApp.
                mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            }
        }
    }

    /**
     * Class used for handling connection to application running on Google Cast Device
     */
    private class ApiClientConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // The pending future fails and the error is reported; mApiClient stays assigned.
            failApiClientFuture("Connection to application failed!");
            onError("Connection to application failed!");
        }
    }

    /**
     * Class used for handling connection that occurred between GoogleApiClient and application running on Google Cast Device
     */
    private class ApiClientConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnectionSuspended(int cause) {
            // Suspension only posts an event with the cause; the future and the client are left as
            // they are.
            mEventBus.post(new MediaPlayerChromecast.ConnectionEvent.ConnectionSuspendedEvent(cause));
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            if (mApiClient != null) {
                try {
                    // If requesting the receiver status throws, the future fails, the error is
                    // reported and the launch is skipped.
                    Cast.CastApi.requestStatus(mApiClient);
                } catch (IOException ignored) {
                    failApiClientFuture("Error requesting status, IOException!");
                    onError("Error requesting status, IOException!");
                    return;
                } catch (IllegalStateException ignored) {
                    failApiClientFuture("Error requesting status, IllegalStateException!");
                    onError("Error requesting status, IllegalStateException!");
                    return;
                }
                // Posted on every successful connect, including the first, carrying the connection
                // hint bundle.
                mEventBus.post(new MediaPlayerChromecast.ConnectionEvent.ConnectionRestoredEvent(connectionHint));
                launchCastApp();
            }
        }
    }

    /**
     * Its namespace is used both when registering for incoming messages and when sending the
     * disconnect message in releaseCastApp.
     */
    private static class CustomChannel implements Cast.MessageReceivedCallback {

        /**
         * @return custom namespace
         */
        public String getNamespace() {
            // Custom Cast namespaces start with urn:x-cast:, and sender and receiver must use the
            // same string to exchange messages.
            return "urn:x-cast:com.calvezo";
        }

        /*
         * Receive message from the receiver app
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace,
                                      String message) {
        }
    }
}
