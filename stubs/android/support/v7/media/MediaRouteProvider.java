package android.support.v7.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteProvider} (the library is not served). A provider
 * publishes its routes with {@link #setDescriptor}, hears the router's discovery request in
 * {@link #onDiscoveryRequestChanged} and makes a {@link RouteController} for a route being
 * selected. As in the library, both changes are delivered later on the main looper.
 */
public abstract class MediaRouteProvider {
    private final Context mContext;
    private final ComponentName mComponentName;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Callback mCallback;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private MediaRouteProviderDescriptor mDescriptor;
    private boolean mPendingDiscoveryRequestChange;
    private boolean mPendingDescriptorChange;

    public MediaRouteProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        mContext = context;
        mComponentName = new ComponentName(context, getClass());
    }

    public final Context getContext() {
        return mContext;
    }

    final ComponentName getComponentName() {
        return mComponentName;
    }

    final void setCallback(Callback callback) {
        mCallback = callback;
    }

    final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        if (mDiscoveryRequest == null ? request == null : mDiscoveryRequest.equals(request)) {
            return;
        }
        mDiscoveryRequest = request;
        if (!mPendingDiscoveryRequestChange) {
            mPendingDiscoveryRequestChange = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPendingDiscoveryRequestChange = false;
                    onDiscoveryRequestChanged(mDiscoveryRequest);
                }
            });
        }
    }

    /**
     * Called with the router's current discovery request, or null when nobody asks for discovery.
     */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        if (mDescriptor == descriptor) {
            return;
        }
        mDescriptor = descriptor;
        if (!mPendingDescriptorChange) {
            mPendingDescriptorChange = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPendingDescriptorChange = false;
                    if (mCallback != null) {
                        mCallback.onDescriptorChanged(MediaRouteProvider.this, mDescriptor);
                    }
                }
            });
        }
    }

    /**
     * Returns the controller of the route with the given descriptor id, or null if there is none.
     */
    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    /**
     * Controls one selected route: the router calls it on select, unselect, release, volume and
     * control requests.
     */
    public static abstract class RouteController {
        public void onRelease() {
        }

        public void onSelect() {
        }

        public void onUnselect() {
        }

        public void onSetVolume(int volume) {
        }

        public void onUpdateVolume(int delta) {
        }

        /**
         * Returns true if the request is handled; the callback then gets its answer.
         */
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            return false;
        }
    }

    /**
     * How the router hears of a new descriptor.
     */
    static abstract class Callback {
        abstract void onDescriptorChanged(MediaRouteProvider provider, MediaRouteProviderDescriptor descriptor);
    }
}
