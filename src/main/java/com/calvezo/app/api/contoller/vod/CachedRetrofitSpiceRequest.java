/*
 * Base for VOD requests that run a Retrofit call through RoboSpice with caching and API session
 * handling. The wrapped EmptyRetrofitSpiceRequest only holds the interface class and the service.
 * The actual call is the subclass's loadRetrofitData, run by loadDataFromNetwork after making sure
 * the API session exists. A 410 response resets the session and retries once. The cache identity
 * comes from the subclasses' createCacheKey, hashed together with a version, and also drives
 * equals and hashCode.
 */
package com.calvezo.app.api.contoller.vod;

import com.calvezo.app.api.API;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import retrofit.RetrofitError;

public abstract class CachedRetrofitSpiceRequest<T, R> extends CachedSpiceRequest<T> {

    /**
     * One permit shared by all instances, so one thread runs a session init or reset while the
     * others wait for it to finish.
     */
    private static final Semaphore sApiSemaphore = new Semaphore(1);

    private final EmptyRetrofitSpiceRequest<T, R> mRequest;

    public CachedRetrofitSpiceRequest(Class<T> resultClass, Class<R> retrofitedInterfaceClass) {
        this(new EmptyRetrofitSpiceRequest<T, R>(resultClass, retrofitedInterfaceClass));
    }

    private CachedRetrofitSpiceRequest(SpiceRequest<T> request) {
        // The null key and zero duration passed up are superseded by the overridden
        // getRequestCacheKey and getCacheDuration.
        super(request, null, 0L);
        // The cast holds because the only caller, the public constructor, always passes an
        // EmptyRetrofitSpiceRequest.
        mRequest = (EmptyRetrofitSpiceRequest<T, R>) request;
    }

    /**
     * @return the class of the Retrofit client (the retrofited interface)
     */
    public Class<R> getRetrofitedInterfaceClass() {
        return mRequest.getRetrofitedInterfaceClass();
    }

    public void setService(R service) {
        mRequest.setService(service);
    }

    public R getService() {
        return mRequest.getService();
    }

    @Override
    public final T loadDataFromNetwork() throws Exception {

        // The session is set up lazily before the call; concurrent requests share one init through
        // executeAndWait.
        if (!API.isAvailable()) {
            initApiSession();
        }

        try {
            return loadRetrofitData();
        } catch (RetrofitError e) {
            // HTTP 410 is taken as an expired session: the session is reset and the call retried
            // once. A second failure, or any other error, propagates.
            if (isStatusGone(e)) {
                resetApiSession();
                return loadRetrofitData();
            }

            throw e;
        }
    }

    /**
     * Subclasses make the Retrofit call here through getService(); it can run twice when the first
     * attempt gets a 410.
     */
    public abstract T loadRetrofitData() throws Exception;

    private boolean isStatusGone(RetrofitError e) {
        // Errors with no response, e.g. a failed connection, are not treated as 410.
        return e != null && e.getResponse() != null && e.getResponse().getStatus() == 410;
    }

    private void initApiSession() throws Exception {
        executeAndWait(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                API.getInstance().init();
                return null;
            }
        });
    }

    private void resetApiSession() throws Exception {
        executeAndWait(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                API.getInstance().resetSession();
                return null;
            }
        });
    }

    /**
     * Only the thread that wins the permit runs the callable. A thread that finds it taken blocks
     * until it is released, then returns without running it and relies on the other thread's work.
     * An exception from the callable reaches only the thread that ran it.
     */
    private void executeAndWait(Callable<Void> callable) throws Exception {
        if (callable == null) {
            return;
        }

        if (sApiSemaphore.tryAcquire()) {
            try {
                callable.call();
            } finally {
                sApiSemaphore.release();
            }
        } else {
            // waits for complete and exit immediately
            sApiSemaphore.acquire();
            sApiSemaphore.release();
        }
    }

    @Override
    public long getCacheDuration() {
        // Default for requests without their own duration; GenreRequest, SearchRequest and
        // SeriesRequest override it with positive values.
        return -1L;
    }

    @Override
    public Object getRequestCacheKey() {

        // A null key from createCacheKey means the request has no cache key.
        String key = createCacheKey();
        if (key == null) {
            return null;
        }

        Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
        // The version is appended so that raising getCacheVersion stops matching old entries, e.g.
        // "vod/genres" becomes "vod/genres|1" before hashing.
        key += "|" + getCacheVersion();

        HashFunction md5 = Hashing.md5();
        // The key is the hex MD5 of the string's chars, so its length stays fixed however long the
        // filters are.
        return md5.hashUnencodedChars(key).toString();
    }

    protected String createCacheKey() {
        return null;
    }

    public int getCacheVersion() {
        return 1;
    }

    @Override
    public String toString() {
        return "CachedRetrofitSpiceRequest [requestCacheKey=" + getRequestCacheKey() + ", cacheDuration="
                + getCacheDuration() + ", spiceRequest=" + getSpiceRequest() + "]";
    }

    /**
     * Built from the result type and the cache key, the same values equals compares, so equal
     * requests hash alike.
     */
    @Override
    public int hashCode() {
        final SpiceRequest<T> request = getSpiceRequest();
        final Object cacheKey = getRequestCacheKey();

        final int prime = 31;
        int result = 1;
        result = prime * result + (request.getResultType() == null ? 0 : request.getResultType().hashCode());
        result = prime * result + (cacheKey == null ? 0 : cacheKey.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = this == other;
        if (!result && other != null &&
                other instanceof CachedSpiceRequest) {
            CachedSpiceRequest<?> request = (CachedSpiceRequest<?>) other;

            SpiceRequest<T> thisSpiceRequest = getSpiceRequest();
            SpiceRequest<?> otherSpiceRequest = request.getSpiceRequest();

            result = (thisSpiceRequest.getResultType() == null ? otherSpiceRequest.getResultType() == null : thisSpiceRequest.getResultType().equals(otherSpiceRequest.getResultType()))
                    &&
                    (thisSpiceRequest.isAggregatable() == otherSpiceRequest.isAggregatable());

            if (result) {
                Object thisRequestCachedKey = getRequestCacheKey();
                // A request without a cache key equals only itself. A live request never equals a
                // cancelled one, but a cancelled request can equal a live one.
                result = (thisRequestCachedKey != null && thisRequestCachedKey.equals(request.getRequestCacheKey())) &&
                        (isCancelled() || !request.isCancelled());
            }
        }

        return result;
    }

    /**
     * Holds only the result type, the interface class and the service for the outer request; its
     * own network method returns null because the outer class does the loading.
     */
    private static class EmptyRetrofitSpiceRequest<T, R> extends RetrofitSpiceRequest<T, R> {

        private EmptyRetrofitSpiceRequest(Class<T> clazz, Class<R> retrofitedInterfaceClass) {
            super(clazz, retrofitedInterfaceClass);
        }

        @Override
        public T loadDataFromNetwork() throws Exception {
            return null;
        }
    }
}
