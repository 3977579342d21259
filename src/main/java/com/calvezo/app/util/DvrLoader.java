/*
 * Sends DVR removal requests to the API on a five-thread pool and hands each success flag back on
 * the UI thread through IDvrAction. A loader built without a context and action runs the requests
 * but reports nothing.
 */
package com.calvezo.app.util;

import android.app.Activity;
import android.content.Context;

import com.calvezo.app.api.API;
import com.calvezo.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DvrLoader {

    public static final int ACTION_REMOVE = 1;

    private Context mContext;
    private API mAPI;
    private ExecutorService mExecutorService;
    private IDvrAction mAction;

    public DvrLoader() {
        init();
    }

    public DvrLoader(Context ctx, IDvrAction action) {
        mContext = ctx;
        mAction = action;
        init();
    }

    private void init() {
        // Each loader has its own pool, so up to five requests run at once and may finish in any
        // order.
        mExecutorService = Executors.newFixedThreadPool(5);
        mAPI = API.getInstance();
    }

    public void remove(int dvrId) {
        initTaks(new Task(dvrId));
    }

    private void initTaks(Task task) {
        mExecutorService.submit(new TaskLoader(task));
    }

    private class TaskLoader implements Runnable {

        private Task mTask;

        TaskLoader(Task task) {
            mTask = task;
        }

        @Override
        public void run() {
            try {
                // The API is initialised lazily on the worker thread, right before the call that
                // needs it.
                if (!API.isAvailable()) {
                    mAPI.init();
                }

                if (mTask.getTask() == ACTION_REMOVE) {
                    mTask.setResult(mAPI.removeFromDvr(mTask.getDvrId()));
                }
            } catch (Exception e) {
                Log.d("DvrLoader: DvrLoad - " + e.getMessage());
            }

            if (mContext == null || mAction == null)
                return;

            complete();
        }

        private void complete() {
            if (mContext != null)
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAction != null)
                            mAction.updateDvr(mTask.getResult(), mTask.getTask());
                    }
                });
        }
    }

    /**
     * Holds the DVR id, the action code (always ACTION_REMOVE) and the result, which starts as
     * false.
     */
    private class Task {

        private int mDvrId;
        private boolean mResult;
        private int mTask;

        public Task(int dvrId) {
            mResult = false;

            mDvrId = dvrId;
            mTask = ACTION_REMOVE;
        }

        public int getDvrId() {
            return mDvrId;
        }

        public int getTask() {
            return mTask;
        }

        public boolean getResult() {
            return mResult;
        }

        public void setResult(boolean value) {
            mResult = value;
        }
    }
}
