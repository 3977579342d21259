package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouter} (the library is not served). One router per
 * application: providers publish routes through descriptors; callbacks hear of the routes whose
 * control filters match their selector; the merged selector of the callbacks that ask for
 * discovery goes to every provider; selecting a route unselects and releases the old route's
 * controller and selects a new one made by the route's provider; volume and control requests go
 * to the selected route's controller. As in the library, callbacks run later on the main looper,
 * and the router may only be used on the main thread.
 * <p>
 * The default route is the device's music stream. The system router also finds the providers
 * of installed services; here that is Google Play services' cast provider (its stand-in, see
 * {@code com.google.android.gms.cast.CastMediaRouteProvider}), added when the class is present.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 1 << 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1 << 0;

    private static final String DEFAULT_ROUTE_ID = "DEFAULT_ROUTE";
    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    private static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
    private static final String[] SYSTEM_PROVIDERS = {"com.google.android.gms.cast.CastMediaRouteProvider"};

    private static final int MSG_ROUTE_ADDED = 1;
    private static final int MSG_ROUTE_REMOVED = 2;
    private static final int MSG_ROUTE_CHANGED = 3;
    private static final int MSG_ROUTE_VOLUME_CHANGED = 4;
    private static final int MSG_ROUTE_SELECTED = 5;
    private static final int MSG_ROUTE_UNSELECTED = 6;
    private static final int MSG_PROVIDER_ADDED = 7;
    private static final int MSG_PROVIDER_REMOVED = 8;
    private static final int MSG_PROVIDER_CHANGED = 9;

    private static MediaRouter sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AudioManager mAudioManager;
    private final ArrayList<CallbackRecord> mCallbackRecords = new ArrayList<CallbackRecord>();
    private final ArrayList<ProviderInfo> mProviders = new ArrayList<ProviderInfo>();
    private final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final RouteInfo mDefaultRoute;
    private final MediaRouteProvider.Callback mProviderCallback = new MediaRouteProvider.Callback() {
        @Override
        void onDescriptorChanged(MediaRouteProvider provider, MediaRouteProviderDescriptor descriptor) {
            final ProviderInfo info = findProvider(provider);
            if (info != null) {
                updateProviderContents(info, descriptor);
            }
        }
    };

    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private RouteInfo mSelectedRoute;
    private MediaRouteProvider.RouteController mSelectedController;

    private MediaRouter(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This route belongs to no provider, so getProviders lists none that owns it; in the
        // library a system provider publishes it, and getProviders returns that provider too.
        mDefaultRoute = new RouteInfo(this, null, DEFAULT_ROUTE_ID, DEFAULT_ROUTE_ID);
        final IntentFilter liveFilter = new IntentFilter();
        liveFilter.addCategory(CATEGORY_LIVE_AUDIO);
        liveFilter.addCategory(CATEGORY_LIVE_VIDEO);
        // The name is fixed here, while the library takes it from a localized resource. The volume
        // is read from the music stream here and afterwards only through DefaultRouteController,
        // so volume changed straight on AudioManager is not seen; the library's system provider
        // follows the stream.
        mDefaultRoute.update(new MediaRouteDescriptor.Builder(DEFAULT_ROUTE_ID, "Phone")
                .addControlFilter(liveFilter)
                .setPlaybackType(RouteInfo.PLAYBACK_TYPE_LOCAL)
                .setVolumeHandling(RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                .setVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
                .build());
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
        mSelectedController = new DefaultRouteController();
        mSelectedController.onSelect();
    }

    /**
     * Returns the application's router; a new application (as in each Robolectric test) gets a new
     * one.
     */
    public static MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        checkCallingThread();
        final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // The library keeps one process-wide router state and returns a MediaRouter per context
        // that shares it; here a single router is kept and, when the application context differs,
        // replaced by a fresh one, so the old router's callbacks, providers and selection are not
        // carried over.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MediaRouter(appContext);
            sInstance.addSystemProviders();
        }
        return sInstance;
    }

    /**
     * Providers are made in this process by reflection through a Context constructor, and a class
     * that cannot be found is skipped; the library instead finds installed provider services and
     * binds to them.
     */
    private void addSystemProviders() {
        for (String className : SYSTEM_PROVIDERS) {
            try {
                addProvider((MediaRouteProvider) Class.forName(className)
                        .getConstructor(Context.class).newInstance(mContext));
            } catch (ClassNotFoundException e) {
                // that service is not installed
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start media route provider " + className, e);
            }
        }
    }

    public List<RouteInfo> getRoutes() {
        checkCallingThread();
        return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
    }

    public List<ProviderInfo> getProviders() {
        checkCallingThread();
        return Collections.unmodifiableList(new ArrayList<ProviderInfo>(mProviders));
    }

    public RouteInfo getDefaultRoute() {
        checkCallingThread();
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        checkCallingThread();
        return mSelectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        checkCallingThread();
        if (!mRoutes.contains(route)) {
            // the library ignores a route that is gone
            return;
        }
        setSelectedRoute(route);
    }

    /**
     * True if a route (other than the default one, with AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)
     * matches the selector.
     */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        checkCallingThread();
        for (RouteInfo route : mRoutes) {
            if ((flags & AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE) != 0 && route.isDefault()) {
                continue;
            }
            if (route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * Adds a callback for the routes matching the selector; adding it again merges the selector
     * and the flags.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        checkCallingThread();
        CallbackRecord record = findCallbackRecord(callback);
        if (record == null) {
            record = new CallbackRecord(callback);
            mCallbackRecords.add(record);
        }
        boolean update = false;
        if ((flags & ~record.mFlags) != 0) {
            record.mFlags |= flags;
            update = true;
        }
        if (!record.mSelector.contains(selector)) {
            record.mSelector = new MediaRouteSelector.Builder(record.mSelector).addSelector(selector).build();
            update = true;
        }
        if (update) {
            updateDiscoveryRequest();
        }
    }

    public void removeCallback(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        checkCallingThread();
        final CallbackRecord record = findCallbackRecord(callback);
        if (record != null) {
            mCallbackRecords.remove(record);
            updateDiscoveryRequest();
        }
    }

    public void addProvider(MediaRouteProvider providerInstance) {
        if (providerInstance == null) {
            throw new IllegalArgumentException("providerInstance must not be null");
        }
        checkCallingThread();
        if (findProvider(providerInstance) != null) {
            return;
        }
        final ProviderInfo provider = new ProviderInfo(providerInstance);
        mProviders.add(provider);
        dispatch(MSG_PROVIDER_ADDED, provider);
        updateProviderContents(provider, providerInstance.getDescriptor());
        providerInstance.setCallback(mProviderCallback);
        providerInstance.setDiscoveryRequest(mDiscoveryRequest);
    }

    public void removeProvider(MediaRouteProvider providerInstance) {
        if (providerInstance == null) {
            throw new IllegalArgumentException("providerInstance must not be null");
        }
        checkCallingThread();
        final ProviderInfo provider = findProvider(providerInstance);
        if (provider == null) {
            return;
        }
        providerInstance.setCallback(null);
        providerInstance.setDiscoveryRequest(null);
        updateProviderContents(provider, null);
        dispatch(MSG_PROVIDER_REMOVED, provider);
        mProviders.remove(provider);
    }

    private void updateDiscoveryRequest() {
        boolean discover = false;
        boolean activeScan = false;
        final MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        for (CallbackRecord record : mCallbackRecords) {
            builder.addSelector(record.mSelector);
            if ((record.mFlags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0) {
                activeScan = true;
                discover = true;
            }
            if ((record.mFlags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) {
                discover = true;
            }
        }
        final MediaRouteSelector selector = discover ? builder.build() : MediaRouteSelector.EMPTY;
        if (selector.isEmpty() && !activeScan) {
            mDiscoveryRequest = null;
        } else {
            mDiscoveryRequest = new MediaRouteDiscoveryRequest(selector, activeScan);
        }
        for (ProviderInfo provider : mProviders) {
            provider.mProviderInstance.setDiscoveryRequest(mDiscoveryRequest);
        }
    }

    private void updateProviderContents(ProviderInfo provider, MediaRouteProviderDescriptor descriptor) {
        if (provider.mDescriptor == descriptor) {
            return;
        }
        provider.mDescriptor = descriptor;
        final ArrayList<RouteInfo> oldRoutes = new ArrayList<RouteInfo>(provider.mRoutes);
        provider.mRoutes.clear();
        if (descriptor != null) {
            for (MediaRouteDescriptor routeDescriptor : descriptor.getRoutes()) {
                final String id = routeDescriptor.getId();
                RouteInfo route = null;
                for (RouteInfo oldRoute : oldRoutes) {
                    if (oldRoute.mDescriptorId.equals(id)) {
                        route = oldRoute;
                    }
                }
                if (route == null) {
                    // The id is used as built even if another route already has it; the library
                    // appends a number to keep route ids unique.
                    route = new RouteInfo(this, provider, id,
                            provider.mProviderInstance.getComponentName().flattenToShortString() + ":" + id);
                    route.update(routeDescriptor);
                    mRoutes.add(route);
                    dispatch(MSG_ROUTE_ADDED, route);
                } else {
                    oldRoutes.remove(route);
                    final int changes = route.update(routeDescriptor);
                    if ((changes & RouteInfo.CHANGE_GENERAL) != 0) {
                        dispatch(MSG_ROUTE_CHANGED, route);
                    }
                    if ((changes & RouteInfo.CHANGE_VOLUME) != 0) {
                        dispatch(MSG_ROUTE_VOLUME_CHANGED, route);
                    }
                }
                provider.mRoutes.add(route);
            }
        }
        for (RouteInfo route : oldRoutes) {
            if (route == mSelectedRoute) {
                setSelectedRoute(mDefaultRoute);
            }
            mRoutes.remove(route);
            dispatch(MSG_ROUTE_REMOVED, route);
        }
        dispatch(MSG_PROVIDER_CHANGED, provider);
    }

    private void setSelectedRoute(RouteInfo route) {
        if (mSelectedRoute == route) {
            return;
        }
        if (mSelectedRoute != null) {
            dispatch(MSG_ROUTE_UNSELECTED, mSelectedRoute);
            if (mSelectedController != null) {
                mSelectedController.onUnselect();
                mSelectedController.onRelease();
                mSelectedController = null;
            }
        }
        mSelectedRoute = route;
        if (route == mDefaultRoute) {
            mSelectedController = new DefaultRouteController();
        } else {
            mSelectedController = route.mProvider.mProviderInstance.onCreateRouteController(route.mDescriptorId);
        }
        if (mSelectedController != null) {
            mSelectedController.onSelect();
        }
        dispatch(MSG_ROUTE_SELECTED, route);
    }

    private ProviderInfo findProvider(MediaRouteProvider providerInstance) {
        for (ProviderInfo provider : mProviders) {
            if (provider.mProviderInstance == providerInstance) {
                return provider;
            }
        }
        return null;
    }

    private CallbackRecord findCallbackRecord(Callback callback) {
        for (CallbackRecord record : mCallbackRecords) {
            if (record.mCallback == callback) {
                return record;
            }
        }
        return null;
    }

    /**
     * Posts an event; the callbacks registered when it runs hear it, route events only where the
     * route matches their selector.
     */
    private void dispatch(final int what, final Object obj) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbackRecords)) {
                    if (obj instanceof RouteInfo) {
                        final RouteInfo route = (RouteInfo) obj;
                        if ((record.mFlags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 || route.matchesSelector(record.mSelector)) {
                            deliverRouteEvent(record.mCallback, what, route);
                        }
                    } else {
                        deliverProviderEvent(record.mCallback, what, (ProviderInfo) obj);
                    }
                }
            }
        });
    }

    private void deliverRouteEvent(Callback callback, int what, RouteInfo route) {
        switch (what) {
            case MSG_ROUTE_ADDED:
                callback.onRouteAdded(this, route);
                break;
            case MSG_ROUTE_REMOVED:
                callback.onRouteRemoved(this, route);
                break;
            case MSG_ROUTE_CHANGED:
                callback.onRouteChanged(this, route);
                break;
            case MSG_ROUTE_VOLUME_CHANGED:
                callback.onRouteVolumeChanged(this, route);
                break;
            case MSG_ROUTE_SELECTED:
                callback.onRouteSelected(this, route);
                break;
            default:
                callback.onRouteUnselected(this, route);
                break;
        }
    }

    private void deliverProviderEvent(Callback callback, int what, ProviderInfo provider) {
        switch (what) {
            case MSG_PROVIDER_ADDED:
                callback.onProviderAdded(this, provider);
                break;
            case MSG_PROVIDER_REMOVED:
                callback.onProviderRemoved(this, provider);
                break;
            default:
                callback.onProviderChanged(this, provider);
                break;
        }
    }

    private void requestSetVolume(RouteInfo route, int volume) {
        if (route == mSelectedRoute && mSelectedController != null) {
            mSelectedController.onSetVolume(volume);
        }
    }

    private void requestUpdateVolume(RouteInfo route, int delta) {
        if (route == mSelectedRoute && mSelectedController != null) {
            mSelectedController.onUpdateVolume(delta);
        }
    }

    private void sendControlRequest(RouteInfo route, Intent intent, ControlRequestCallback callback) {
        if (route == mSelectedRoute && mSelectedController != null
                && mSelectedController.onControlRequest(intent, callback)) {
            return;
        }
        if (callback != null) {
            callback.onError(null, null);
        }
    }

    private static void checkCallingThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("The media router service must only be accessed on the application's main thread.");
        }
    }

    /**
     * Controls the default route: its volume is the music stream's.
     */
    private final class DefaultRouteController extends MediaRouteProvider.RouteController {
        @Override
        public void onSetVolume(int volume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            updateDefaultRouteVolume();
        }

        @Override
        public void onUpdateVolume(int delta) {
            final int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + delta;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.max(0, Math.min(volume, mDefaultRoute.getVolumeMax())), 0);
            updateDefaultRouteVolume();
        }

        private void updateDefaultRouteVolume() {
            final int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume != mDefaultRoute.mVolume) {
                mDefaultRoute.mVolume = volume;
                dispatch(MSG_ROUTE_VOLUME_CHANGED, mDefaultRoute);
            }
        }
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
        int mFlags;

        CallbackRecord(Callback callback) {
            mCallback = callback;
        }
    }

    /**
     * Hears of route and provider changes; every method does nothing unless overridden.
     */
    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }

        /**
         * This router never calls this method; the library calls it when a route's presentation
         * display changes.
         */
        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
        }

        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
        }
    }

    /**
     * The answer to a control request sent to a route.
     */
    public static abstract class ControlRequestCallback {
        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }

    /**
     * A provider known to the router and the routes it publishes.
     */
    public static final class ProviderInfo {
        private final MediaRouteProvider mProviderInstance;
        private final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
        private MediaRouteProviderDescriptor mDescriptor;

        ProviderInfo(MediaRouteProvider providerInstance) {
            mProviderInstance = providerInstance;
        }

        public List<RouteInfo> getRoutes() {
            return Collections.unmodifiableList(mRoutes);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteProviderInfo{ componentName=" + mProviderInstance.getComponentName() + " }";
        }
    }

    /**
     * One route: the default one or one published by a provider. Its id is the provider's
     * component name, a colon and the descriptor's id.
     */
    public static final class RouteInfo {
        public static final int PLAYBACK_TYPE_LOCAL = 0;
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        public static final int PLAYBACK_VOLUME_FIXED = 0;
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        static final int CHANGE_GENERAL = 1;
        static final int CHANGE_VOLUME = 2;

        private final MediaRouter mRouter;
        private final ProviderInfo mProvider;
        private final String mDescriptorId;
        private final String mUniqueId;
        private String mName;
        private String mDescription;
        private List<IntentFilter> mControlFilters = new ArrayList<IntentFilter>();
        private int mPlaybackType;
        private int mVolumeHandling;
        private int mVolume;
        private int mVolumeMax;
        private Bundle mExtras;

        RouteInfo(MediaRouter router, ProviderInfo provider, String descriptorId, String uniqueId) {
            mRouter = router;
            mProvider = provider;
            mDescriptorId = descriptorId;
            mUniqueId = uniqueId;
        }

        public String getId() {
            return mUniqueId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public List<IntentFilter> getControlFilters() {
            return mControlFilters;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public int getPlaybackType() {
            return mPlaybackType;
        }

        public int getVolumeHandling() {
            return mVolumeHandling;
        }

        public int getVolume() {
            return mVolume;
        }

        public int getVolumeMax() {
            return mVolumeMax;
        }

        public boolean isDefault() {
            checkCallingThread();
            return mRouter.mDefaultRoute == this;
        }

        public boolean isSelected() {
            checkCallingThread();
            return mRouter.mSelectedRoute == this;
        }

        public boolean supportsControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            checkCallingThread();
            for (IntentFilter filter : mControlFilters) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            if (selector == null) {
                throw new IllegalArgumentException("selector must not be null");
            }
            checkCallingThread();
            return selector.matchControlFilters(mControlFilters);
        }

        public void select() {
            mRouter.selectRoute(this);
        }

        /**
         * Asks the route's controller (only while selected) to set the volume, clamped to
         * [0, volumeMax].
         */
        public void requestSetVolume(int volume) {
            checkCallingThread();
            mRouter.requestSetVolume(this, Math.min(mVolumeMax, Math.max(0, volume)));
        }

        public void requestUpdateVolume(int delta) {
            checkCallingThread();
            if (delta != 0) {
                mRouter.requestUpdateVolume(this, delta);
            }
        }

        /**
         * Sends a control request to the route's controller (only while selected); the callback
         * gets an error if none handles it.
         */
        public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
            if (intent == null) {
                throw new IllegalArgumentException("intent must not be null");
            }
            checkCallingThread();
            mRouter.sendControlRequest(this, intent, callback);
        }

        int update(MediaRouteDescriptor descriptor) {
            int changes = 0;
            if (!equal(mName, descriptor.getName()) || !equal(mDescription, descriptor.getDescription())
                    || !mControlFilters.equals(descriptor.getControlFilters())
                    || mPlaybackType != descriptor.getPlaybackType()
                    || mVolumeHandling != descriptor.getVolumeHandling()
                    || mVolumeMax != descriptor.getVolumeMax() || !equal(mExtras, descriptor.getExtras())) {
                mName = descriptor.getName();
                mDescription = descriptor.getDescription();
                mControlFilters = new ArrayList<IntentFilter>(descriptor.getControlFilters());
                mPlaybackType = descriptor.getPlaybackType();
                mVolumeHandling = descriptor.getVolumeHandling();
                mVolumeMax = descriptor.getVolumeMax();
                mExtras = descriptor.getExtras();
                changes |= CHANGE_GENERAL;
            }
            if (mVolume != descriptor.getVolume()) {
                mVolume = descriptor.getVolume();
                changes |= CHANGE_GENERAL | CHANGE_VOLUME;
            }
            return changes;
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public String toString() {
            // Fewer fields are printed than by the library's RouteInfo.
            return "MediaRouter.RouteInfo{ uniqueId=" + mUniqueId + ", name=" + mName
                    + ", playbackType=" + mPlaybackType + ", volume=" + mVolume + "/" + mVolumeMax + " }";
        }
    }
}
