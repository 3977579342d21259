/*
 * A single shared instance queues showcase views and shows them one at a time, in the order they
 * were requested. show checks its arguments and enqueues a view, unless one with the same ID is
 * already queued or it is one-shot and already recorded. exposeNextShowcase shows the head of the
 * queue when nothing else is showing, dropping views that are no longer actual. Each view's hide
 * listener removes it from the queue, records one-shot showcases, clears the busy flag and exposes
 * the next one. The busy flag and the queue are shared between these listener callbacks and the
 * enqueue path.
 */
package com.calvezo.showcaseview;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.espian.showcaseview.targetitem.ViewTarget;
import com.espian.showcaseview.view.OnShowcaseEventListener;
import com.espian.showcaseview.view.ShowcaseOptions;
import com.espian.showcaseview.view.ShowcaseView;
import com.calvezo.oneshot.OneShotExecutor;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Allows to handle exposition of showcases properly.
 */
public final class ShowcaseManager {

    private static final String TAG = ShowcaseManager.class.getName();
    /**
     * getStringById maps this value to an empty string instead of looking it up with
     * activity.getString.
     */
    public static final int EMPTY_STRING_ID = -1; // empty string resource ID - used for hiding title or description

    /**
     * Volatile so the double-checked locking in getInstance never sees a partly built instance.
     */
    private static volatile ShowcaseManager mInstance = null;

    /**
     * Display queue in request order; the head is the showcase on screen while busy, and entries
     * leave only on did-hide or when found not actual.
     */
    private final ArrayList<ShowcaseView> mShowcases = Lists.newArrayList();
    /**
     * Set just before view.show() and cleared in onShowcaseViewDidHide; while true,
     * exposeNextShowcase does nothing.
     */
    private volatile boolean mExpositionBusy;

    /**
     * Returns instance of the class.
     */
    public static ShowcaseManager getInstance() {
        ShowcaseManager instance = mInstance;
        if (instance == null) {
            synchronized (ShowcaseManager.class) {
                // Read again under the lock, because another thread may have created the instance
                // between the first check and acquiring the lock.
                instance = mInstance;
                if (instance == null) {
                    mInstance = instance = new ShowcaseManager();
                }
            }
        }
        return instance;
    }

    private ShowcaseManager() {
    }

    /**
     * Passes null options, so getDefaultOptions applies: one-shot, not hidden by clicks outside.
     */
    public void show(int showcaseId, View targetView, Activity activity, int titleResId, int messageResId) {

        show(showcaseId, targetView, activity, titleResId, messageResId, null);
    }

    /**
     * Shows specified target view with specified title and description (if any). You may also provide some customized
     * showcase options, e.g. show type.
     */
    public synchronized void show(int showcaseId, View targetView, Activity activity, int titleResId, int messageResId, ShowcaseOptions newOptions) {
        Preconditions.checkNotNull(targetView, "Specified view may not be null!");
        Preconditions.checkNotNull(activity, "Specified activity may not be null!");

        // The queue is looked up by the ID inside the options, while the duplicate check and the
        // one-shot key use showcaseId, so the two must agree.
        if (newOptions != null && showcaseId != newOptions.getShowcaseId()) {
            throw new IllegalArgumentException("Specified showcase ID doesn't match one in showcase options!");
        }
        enqueueShowcaseExposure(showcaseId, targetView, activity, titleResId, messageResId, newOptions);
    }

    private void enqueueShowcaseExposure(int showcaseId, View targetView, Activity activity, int titleResId, int messageResId, ShowcaseOptions newOptions) {

        // Asking again for a queued ID adds nothing; it only gives the queue another chance to
        // advance.
        ShowcaseView showcaseWithSameIdAlreadyPending = getShowcaseById(showcaseId);
        if (showcaseWithSameIdAlreadyPending != null) {
            Log.d(TAG, String.format("Showcase with ID %s is already pending, processing queued showcases...", showcaseId));
            exposeNextShowcase();
        } else {

            ShowcaseOptions options = newOptions;
            if (options == null) {
                options = getDefaultOptions(showcaseId);
            }

            if (options.getShotType() == 1) {

                // show one shot - only shows if not shown before
                OneShotExecutor executor = new OneShotExecutor(activity);

                // The one-shot record is keyed by the showcase ID as a string, the same key
                // setHasShot writes when the view is hidden.
                if (executor.hasShot(null, String.valueOf(showcaseId))) {
                    mShowcases.remove(getShowcaseById(showcaseId));
                    Log.d(TAG, String.format("Showcase with ID %s has already shot, checking queued showcases...", showcaseId));
                    exposeNextShowcase();
                    return;
                }
            }

            // create showcase and add to queue
            ShowcaseView view = ShowcaseView.insertShowcaseView(new ViewTarget(targetView), activity, getStringById(activity, titleResId), getStringById(activity, messageResId), options);
            // set listener for hidden events
            view.setOnShowcaseEventListener(new OnShowcaseEventListener() {

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {
                    // do nothing
                }

                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    // do nothing
                }

                // Runs once the view is fully hidden; this is the only place a shown showcase
                // leaves the queue and the busy flag is cleared.
                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                    mShowcases.remove(showcaseView);
                    // A one-shot showcase is recorded once seen, so it is not shown again.
                    if (showcaseView.getConfigOptions().getShotType() == 1) {
                        new OneShotExecutor(activity).setHasShot(null, String.valueOf(showcaseView.getConfigOptions().getShowcaseId()), true);
                    }
                    // Must be cleared before exposeNextShowcase, which would otherwise return at
                    // once and stall the queue.
                    mExpositionBusy = false;
                    Log.d(TAG, String.format("Showcase with ID %s was hidden, checking queued ones...", showcaseView.getConfigOptions().getShowcaseId()));
                    exposeNextShowcase();
                }
            });
            // Appended to the tail, so earlier requests are shown first.
            mShowcases.add(view);

            // Shows this view at once only if nothing is showing and it is the first actual view
            // in the queue; otherwise it waits.
            exposeNextShowcase();
        }
    }

    /**
     * The head stays in the list while shown, so a busy call returns early instead of showing a
     * second view.
     */
    private void exposeNextShowcase() {
        if (isExpositionBusy()) {
            Log.d(TAG, "Exposition is busy at the moment, ignoring the call...");
            return;
        }

        Iterator<ShowcaseView> iter = mShowcases.iterator();
        if (!iter.hasNext()) {
            Log.d(TAG, "No queued showcases left!");
            return;
        }

        ShowcaseView view = iter.next();
        // Views that are not actual are removed and the next head is tried recursively, until an
        // actual one is found or the queue is empty.
        if (!view.isActual()) {

            // if view is not actual - remove from queue and check next one
            mShowcases.remove(view);
            Log.d(TAG, String.format("Showcase with ID %s is not actual anymore, checking queued ones...", view.getConfigOptions().getShowcaseId()));

            exposeNextShowcase();
            return;
        }

        // Set before show() so that any call made during showing is ignored.
        mExpositionBusy = true;
        Log.d(TAG, String.format("Showing showcase with ID %s", view.getConfigOptions().getShowcaseId()));
        view.show();
    }

    /**
     * Linear search that skips null entries and returns the first view whose options carry the ID,
     * or null.
     */
    private ShowcaseView getShowcaseById(final int showcaseId) {
        return FluentIterable
                .from(mShowcases)
                .firstMatch(new Predicate<ShowcaseView>() {
                    @Override
                    public boolean apply(ShowcaseView input) {
                        return input != null && input.getConfigOptions().getShowcaseId() == showcaseId;
                    }
                })
                .orNull();
    }

    private boolean isExpositionBusy() {

        return mExpositionBusy;
    }

    private String getStringById(Activity activity, int resId) {
        // For example, EMPTY_STRING_ID (-1) yields an empty string, and any other value goes to
        // activity.getString.
        return resId == EMPTY_STRING_ID ? "" : activity.getString(resId);
    }

    /**
     * True only while a view is on screen and the requested ID is at the head; with queue [A, B]
     * and A showing, isShowing(B) is false.
     */
    public boolean isShowing(int showcaseId) {
        if (!isExpositionBusy()) {
            return false;
        }

        ShowcaseView showcase = getShowcaseById(showcaseId);
        return showcase != null && mShowcases.indexOf(showcase) == 0;
    }

    /**
     * Only asks the view to hide; queue removal, one-shot recording and advancing follow in
     * onShowcaseViewDidHide.
     */
    public synchronized void hide(int showcaseId) {

        ShowcaseView showcase = getShowcaseById(showcaseId);
        if (showcase == null) {
            Log.d(TAG, "No showcase with such ID was found, ignoring the call...");
            return;
        }
        showcase.hide();
    }

    /**
     * Defaults used when show is called without options.
     */
    private ShowcaseOptions getDefaultOptions(int showcaseId) {
        // instantiate with specified ID, one-shot type and deactivate hiding on click outside
        return new ShowcaseOptions.Builder()
                .setShowcaseId(showcaseId)
                .setHideOnClickOutside(false)
                .setShotType(1)
                .create();
    }
}
