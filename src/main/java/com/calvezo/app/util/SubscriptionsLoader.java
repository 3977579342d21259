/*
 * Adds or removes a Subscription in the cart through the API on a five-thread pool. The success
 * flag, action code and the same Subscription are reported on the UI thread through
 * SubscriptionCartAction. Without a context and action, requests still run but nothing is
 * reported.
 */
package com.calvezo.app.util;

import android.app.Activity;
import android.content.Context;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SubscriptionsLoader {

    /**
     * Action codes passed back in the callback so one listener can tell adds from removes.
     */
    public static final int ACTION_ADD = 1;
    public static final int ACTION_REMOVE = 2;

    private Context mContext;
    private API mAPI;
    private ExecutorService mExecutorService;
    private SubscriptionCartAction mAction;

    public SubscriptionsLoader() {
        init();
    }

    public interface SubscriptionCartAction {
        void onComplete(boolean result, int action, Subscription item);
    }

    public SubscriptionsLoader(Context ctx, SubscriptionCartAction action) {
        mContext = ctx;
        mAction = action;
        init();
    }

    private void init() {
        // Up to five cart requests run at once, so callbacks can arrive in a different order from
        // the calls.
        mExecutorService = Executors.newFixedThreadPool(5);
        mAPI = API.getInstance();
    }

    public void add(final Subscription subscription) {
        // A null subscription is ignored: no task is queued and no callback fires.
        if (subscription == null) return;
        initTaks(new Task(subscription, ACTION_ADD));
    }

    public void remove(final Subscription subscription) {
        if (subscription == null) return;
        initTaks(new Task(subscription, ACTION_REMOVE));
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
                Subscription sub = mTask.getSubscription();
                // This return happens inside the try, so the callback is skipped as well.
                if (sub == null) return;

                if (!API.isAvailable()) {
                    mAPI.init();
                }

                // The two action codes are distinct, so only one of these branches runs for a
                // given task.
                if (mTask.getTask() == ACTION_ADD) {
                    mTask.setResult(mAPI.addToCart(sub));
                }

                if (mTask.getTask() == ACTION_REMOVE) {
                    mTask.setResult(mAPI.removeFromCart(sub));
                }
            } catch (Exception e) {
                Log.d("SubscriptionsLoader: TaskLoad - " + e.getMessage());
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
                            mAction.onComplete(mTask.getResult(), mTask.getTask(), mTask.getSubscription());
                    }
                });
        }
    }

    /**
     * Holds the subscription, the action code and the result, which starts as false until the API
     * call returns.
     */
    private class Task {

        private Subscription mSubscription;
        private boolean mResult;
        private int mTask;

        public Task(Subscription subscription, int task) {
            mResult = false;

            mSubscription = subscription;
            mTask = task;
        }

        public Subscription getSubscription() {
            return mSubscription;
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
