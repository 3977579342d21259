/*
 * Configures the RoboSpice background service that runs the VOD Retrofit requests. onCreate
 * registers the VodController interface, and every call built from it goes through an interceptor
 * that adds session, app, affiliate and location data read fresh for each request. Responses are
 * parsed by a Jackson converter that ignores unknown fields. They are cached on disk, or not at
 * all when no cache folder can be made. Request activity is reported on the default EventBus, and
 * network checks wait briefly for connectivity off the main thread.
 */
package com.calvezo.app.api;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvezo.app.R;
import com.calvezo.app.api.contoller.vod.VodController;
import com.calvezo.app.api.model.Location;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.event.RobospiceEvent;
import com.calvezo.util.FileUtils;
import com.calvezo.util.Log;
import com.calvezo.util.NetworkUtils;
import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.retrofit.LimitedRetrofitObjectPersisterFactory;
import com.octo.android.robospice.request.RequestProcessorListener;
import com.octo.android.robospice.retrofit.RetrofitJackson2SpiceService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.converter.JacksonConverter;

public class VodService extends RetrofitJackson2SpiceService {

    private static final String TAG = Log.makeLogTag(VodService.class);
    /**
     * Upper bound in bytes for the on-disk response cache: 32 × 1024 × 1024 = 33,554,432.
     */
    private static final int DEFAULT_API_CACHE_SIZE = 32 * 1024 * 1024; // 32 Mb
    /**
     * Subfolder of the external cache dir, used only when an SD card is available; otherwise the
     * internal cache dir is used as is.
     */
    private static final String DEFAULT_API_CACHE_DIR = "vod/api";
    /**
     * Returned by getThreadCount as the size of the pool that runs requests.
     */
    private static final int DEFAULT_REQUEST_THREAD_COUNT = 3;

    /**
     * Default bus on which the listener posts start and completion events for request batches.
     */
    private final EventBus mEventBus = EventBus.getDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        // Comes after super.onCreate(), so requests whose retrofited interface is VodController
        // can be given a service built from it.
        addRetrofitInterface(VodController.class);
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        final RestAdapter.Builder builder = super.createRestAdapterBuilder();
        // The interceptor runs for each outgoing call, so the session key, affiliate id and
        // location are read at send time rather than when the adapter is built.
        builder.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", API.getUserAgent());
                request.addHeader("Accept-Charset", "UTF-8");
                request.addHeader("Accept-Language", API.androidDeviceLanguage);

                // The session key is sent only when one exists; before a session is set up,
                // requests go without it.
                final String session = Session.getSession();
                if (!TextUtils.isEmpty(session)) {
                    request.addQueryParam("session_key", session);
                }
                request.addQueryParam("app_id", API.androidAppId);
                request.addQueryParam("app_secret", API.androidAppSecret);

                if (!TextUtils.isEmpty(API.androidAffiliateId)) {
                    request.addQueryParam("affid", API.androidAffiliateId);
                }

                // Geo-Position is added only for a non-null, valid location, formatted as
                // latitude;longitude, e.g. 48.85;2.35.
                final Location location = API.getInstance().getLocation();
                if (location != null && location.isValid()) {
                    request.addHeader("Geo-Position", location.getLatitude() + ";" + location.getLongitude());
                }
            }
        });

        return builder;
    }

    @Override
    protected RequestProcessorListener createRequestProcessorListener() {
        // Wraps RoboSpice's own listener so its callbacks still run, after the bus events are
        // posted.
        return new PostEventRequestProcessorListener(super.createRequestProcessorListener());
    }

    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        return new WaitingNetworkStateChecker();
    }

    @Override
    public int getThreadCount() {
        return DEFAULT_REQUEST_THREAD_COUNT;
    }

    @Override
    public Notification createDefaultNotification() {
        // Don't show a notification
        return null;
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        final File cacheFolder = getCacheFolder();
        final CacheManager cacheManager;
        // The disk cache is used only if the folder already exists or mkdirs succeeds; a null
        // folder or a failed mkdirs falls back to a cache that stores nothing.
        if (cacheFolder != null && (cacheFolder.exists() || cacheFolder.mkdirs())) {
            cacheManager = new CacheManager();
            // The persister uses the same converter as the network layer and caps the folder at
            // DEFAULT_API_CACHE_SIZE bytes.
            cacheManager.addPersister(new LimitedRetrofitObjectPersisterFactory(
                    application, getConverter(), getCacheFolder(), DEFAULT_API_CACHE_SIZE));
        } else {
            Log.w(TAG, "Cache dir not exists, cache will disabled for robospice requests.");
            cacheManager = new DisabledCacheManager();
        }
        return cacheManager;
    }

    @Override
    protected Converter createConverter() {
        final ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra fields sent by the server don't make
        // parsing fail.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new JacksonConverter(mapper);
    }

    @Override
    protected String getServerUrl() {
        // A base URL from the session takes precedence and gets "vod" appended with no separator
        // added; the fallback resource URL gets "/api/vod".
        final String sessionServerUrl = Session.getApiUrl();
        return TextUtils.isEmpty(sessionServerUrl) ?
                getString(R.string.api_url) + "/api/vod" :
                sessionServerUrl + "vod";
    }

    @Override
    public File getCacheFolder() {
        // With an SD card the cache goes in a "vod/api" subfolder of the external cache dir;
        // without one, the app's internal cache dir itself is returned.
        return FileUtils.isSdCardAvailable() ? new File(getExternalCacheDir(), DEFAULT_API_CACHE_DIR) : getCacheDir();
    }

    /**
     * Posts RequestsInProgress or AllRequestComplete on the bus, then forwards the same callback
     * to the wrapped listener if there is one.
     */
    private final class PostEventRequestProcessorListener implements RequestProcessorListener {
        private RequestProcessorListener mDelegate;

        private PostEventRequestProcessorListener(RequestProcessorListener delegate) {
            mDelegate = delegate;
        }

        @Override
        public void requestsInProgress() {
            mEventBus.post(new RobospiceEvent.RequestsInProgress());
            if (mDelegate != null) {
                mDelegate.requestsInProgress();
            }
        }

        @Override
        public void allRequestComplete() {
            mEventBus.post(new RobospiceEvent.AllRequestComplete());
            if (mDelegate != null) {
                mDelegate.allRequestComplete();
            }
        }
    }

    /**
     * A cache that keeps nothing: saves hand back the data unchanged, lookups report a miss or
     * null, listings are empty and removals do nothing, so each request goes to the network.
     */
    private final class DisabledCacheManager extends CacheManager {

        @Override
        public <T> T saveDataToCacheAndReturnData(T data, Object cacheKey) throws CacheSavingException, CacheCreationException {
            return data;
        }

        @Override
        public boolean isDataInCache(Class<?> clazz, Object cacheKey, long maxDuration) throws CacheCreationException {
            return false;
        }

        @Override
        public <T> T loadDataFromCache(Class<T> clazz, Object cacheKey, long maxDuration) throws CacheLoadingException, CacheCreationException {
            return null;
        }

        @Override
        public <T> List<Object> getAllCacheKeys(Class<T> clazz) {
            return new ArrayList<Object>();
        }

        @Override
        public <T> List<T> loadAllDataFromCache(Class<T> clazz) throws CacheLoadingException, CacheCreationException {
            return new ArrayList<T>();
        }

        @Override
        public boolean removeDataFromCache(Class<?> clazz, Object cacheKey) {
            return false;
        }

        @Override
        public void removeAllDataFromCache(Class<?> clazz) {}

        @Override
        public void removeAllDataFromCache() {}
    }

    /**
     * Waits for network for a limited amount of time.
     */
    private final class WaitingNetworkStateChecker extends DefaultNetworkStateChecker {

        /**
         * 3 × 1000 ms = 3000 ms, the longest a worker thread waits for connectivity.
         */
        private static final long NETWORK_WAIT_TIMEOUT = 3 * DateUtils.SECOND_IN_MILLIS;

        @Override
        public boolean isNetworkAvailable(Context context) {
            // On the main thread it only checks the current state, since waiting there would block
            // the UI; on other threads it waits up to the timeout.
            return Looper.myLooper() == Looper.getMainLooper() ?
                    NetworkUtils.isNetworkAvailable(context) :
                    NetworkUtils.waitForNetwork(context, NETWORK_WAIT_TIMEOUT);
        }
    }
}
