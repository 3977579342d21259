package com.calvezo.oneshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an action keyed by a string until it succeeds once, keeping the success flag in shared
 * preferences and in an in-memory cache.
 */
public class OneShotExecutor {

    private static final String TAG = OneShotExecutor.class.getName();

    public static final String DEFAULT_PREFS_FILE_NAME = "OneShotExecutor";

    private final Context mContext;
    private final HashMap<String, Boolean> mHasShotCache;

    public OneShotExecutor(Context context) {
        Preconditions.checkNotNull(context, "Specified context may not be null!");
        this.mContext = context;
        this.mHasShotCache = Maps.newHashMap();
    }

    public <T> boolean execute(Callable<T> callable, String key) {
        return execute(callable, null, null, key);
    }

    public <T> boolean execute(Callable<T> callable, String fileName, String key) {
        return execute(callable, null, fileName, key);
    }

    public <T> boolean execute(Callable<T> callable, FutureCallback<T> callback, String key) {
        return execute(callable, callback, null, key);
    }

    /**
     * Executes the one-shot action if it has not yet shot. A one-shot action is an operation
     * identified by a unique key that is executed only until it succeeds once; success is stored
     * in shared preferences.
     *
     * @param callable A logic to be executed.
     * @param callback A callback that is called once the task is finished with either success or
     *                 failure result; if {@code null}, the action runs synchronously.
     * @param fileName The name of the preferences file, or {@code null} for the default one.
     * @param key A key that identifies the specified code block.
     * @param <T> A generic callback result type.
     *
     * @return {@code true} if the action has already been executed; {@code false} otherwise.
     */
    public <T> boolean execute(Callable<T> callable, final FutureCallback<T> callback,
                               final String fileName, final String key) {
        Preconditions.checkNotNull(callable, "Specified callable may not be null!");
        Preconditions.checkNotNull(key, "Specidied key may not be null!");
        // The null check comes first, so a null key gives a NullPointerException and an empty key
        // gives an IllegalArgumentException.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Specified key may not be empty!");
        }
        boolean hasShot = true;
        // The return value reflects the state before this call, so false is returned even when the
        // action then runs and succeeds.
        if (!hasShot(fileName, key)) {
            hasShot = false;
            if (callback == null) {
                try {
                    callable.call();
                    // Only marked after call returns normally, so a failed action runs again on
                    // the next execute.
                    setHasShot(fileName, key, true);
                } catch (Exception e) {
                    Log.i(TAG, "Failed to execute one shot action, one won't be marked as shot.");
                    e.printStackTrace();
                }
            } else {
                // execution logic
                ListenableFutureTask<T> task = ListenableFutureTask.create(callable);

                // Wraps the caller's callback so success is persisted before the caller is told of
                // it; failure leaves the key unmarked.
                final FutureCallback<T> listener = new FutureCallback<T>() {

                    @Override
                    public void onSuccess(T result) {
                        setHasShot(fileName, key, true);
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.i(TAG, "Failed to execute one shot action, one won't be marked as shot.");
                        callback.onFailure(throwable);
                    }
                };
                // A fresh single-thread executor per call runs both the task and its callback; it
                // is never shut down here.
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                Futures.addCallback(task, listener, executor);
                executor.execute(task);
            }
        }
        return hasShot;
    }

    public void setHasShot(String fileName, String key, boolean hasShot) {
        fileName = fileName == null ? DEFAULT_PREFS_FILE_NAME : fileName;
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // apply writes asynchronously and was added in API 9; older platforms fall back to the
        // blocking commit.
        if (Build.VERSION.SDK_INT >= 9) {
            prefs.edit().putBoolean(key, hasShot).apply();
        } else {
            prefs.edit().putBoolean(key, hasShot).commit();
        }
        // Cache key is file name followed by key, so "ab" + "c" and "a" + "bc" share one entry.
        mHasShotCache.put(fileName + key, hasShot);
    }

    public boolean hasShot(String fileName, String key) {
        fileName = fileName == null ? DEFAULT_PREFS_FILE_NAME : fileName;
        final String id = fileName + key;
        Boolean hasShot = mHasShotCache.get(id);
        if (hasShot != null) {
            return hasShot;
        }
        // On a cache miss the flag is read from preferences, defaulting to false, and remembered
        // for later calls.
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        hasShot = prefs.getBoolean(key, false);
        mHasShotCache.put(id, hasShot);
        return hasShot;
    }

}
