package com.calvezo.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.util.Log;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Fragment that runs RoboSpice requests through the spice service its subclass sets, and shows one
 * of its layout's loading, content and empty views (ids {@code progress_layout},
 * {@code content_layout}, {@code empty_layout} with {@code empty_text}); a missing view is skipped.
 */
public class RoboFragment extends Fragment {

    private static final String TAG = Log.makeLogTag(RoboFragment.class);

    public enum ContentView { LOADING, CONTENT, EMPTY }

    private Class<? extends SpiceService> mSpiceServiceClass;
    private SpiceManager mSpiceManager;

    /**
     * Content is shown until a subclass asks for loading or empty.
     */
    private ContentView mVisibleContent = ContentView.CONTENT;
    private CharSequence mEmptyText;

    protected void setSpiceService(Class<? extends SpiceService> spiceServiceClass) {
        mSpiceServiceClass = spiceServiceClass;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a service class no manager is made, and every request is later dropped.
        if (mSpiceServiceClass != null) {
            if (mSpiceManager == null) {
                // One manager is kept for the fragment's life and started again on each onStart.
                mSpiceManager = new SpiceManager(mSpiceServiceClass);
            }
            mSpiceManager.start(getActivity());
        }
    }

    @Override
    public void onStop() {
        // shouldStop() is only called on a started manager, so a fragment without a service skips
        // it.
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
        super.onStop();
    }

    /**
     * Takes a {@link CachedSpiceRequest} so the manager runs the request itself, not a wrapper of
     * it (the Retrofit service is only handed to the request it gets).
     */
    protected <T> void executeSpiceRequest(CachedSpiceRequest<T> request, RequestListener<T> listener) {
        // A dropped request never reaches its listener, so the caller gets no result or error.
        if (mSpiceManager == null) {
            Log.w(TAG, "No spice service set, request dropped: " + request);
            return;
        }
        mSpiceManager.execute(request, listener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This applies the state chosen before the view existed.
        showContent(view);
    }

    public void setVisibleContent(ContentView content) {
        mVisibleContent = content;
        // Before the view exists getView() is null; the state is kept and applied in
        // onViewCreated.
        showContent(getView());
    }

    public boolean isVisibleEmptyView() {
        return mVisibleContent == ContentView.EMPTY;
    }

    /**
     * Sets the empty view's text and shows it.
     */
    public void setEmptyText(int resId) {
        // Showing the empty view also hides the loading and content views.
        setEmptyText(getText(resId));
    }

    public void setEmptyText(CharSequence text) {
        mEmptyText = text;
        setVisibleContent(ContentView.EMPTY);
    }

    public void setTitle(int resId) {
        if (isAdded()) {
            getActivity().setTitle(resId);
        }
    }

    public void setTitle(CharSequence title) {
        if (isAdded()) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Id of the container holding the given view of this fragment, or {@link View#NO_ID}.
     */
    protected int getRootViewId(View view) {
        // The parent view's id is used, else the fragment's container id; 0 means none and becomes
        // NO_ID.
        int id = view != null && view.getParent() instanceof View ? ((View) view.getParent()).getId() : getId();
        return id != 0 ? id : View.NO_ID;
    }

    private void showContent(View view) {
        if (view == null) {
            return;
        }
        show(view.findViewById(R.id.progress_layout), mVisibleContent == ContentView.LOADING);
        show(view.findViewById(R.id.content_layout), mVisibleContent == ContentView.CONTENT);
        show(view.findViewById(R.id.empty_layout), mVisibleContent == ContentView.EMPTY);
        TextView emptyText = (TextView) view.findViewById(R.id.empty_text);
        // A null text leaves whatever text the layout already holds.
        if (emptyText != null && mEmptyText != null) {
            emptyText.setText(mEmptyText);
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            // GONE, not INVISIBLE, so hidden views take no space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
