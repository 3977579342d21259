/*
 * Runs a blocking Callable on a background thread each time fetch() is called and delivers its
 * result or exception to a Callback on the main thread. fetch() wraps the Callable in a Guava
 * ListenableFutureTask, attaches a callback whose executor posts to the main Looper, then runs the
 * task on a new single-thread executor.
 */
package com.calvezo.mediainfo.api;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a blocking data request on a background thread and hands its result or error to a
 * {@link Callback} on the main thread.
 */
public class ListenableDataFetcher<T> {

    private final Callable<T> mCallable;
    private final Callback<T> mCallback;

    public ListenableDataFetcher(Callable<T> callable, Callback<T> callback) {
        mCallable = callable;
        mCallback = callback;
    }

    public void fetch() {
        // Each fetch makes its own executor; shutdown right after execute still lets the queued
        // task finish, and the thread then ends.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // An exception thrown by the Callable fails the future, which routes it to onFailure.
        ListenableFutureTask<T> task = ListenableFutureTask.create(mCallable);
        Futures.addCallback(task, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                mCallback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                mCallback.onFailure(throwable);
            }
        }, new Executor() {
            // Both callback methods run through this executor, which posts them to the main
            // looper's handler.
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        });
        executor.execute(task);
        executor.shutdown();
    }
}
