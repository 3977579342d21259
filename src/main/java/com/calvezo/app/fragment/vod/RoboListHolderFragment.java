package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Adapter;

import com.calvezo.app.api.VodService;
import com.calvezo.app.event.ClickEvent;
import com.calvezo.app.event.ClickEventListener;
import com.calvezo.app.event.NetworkEvent;
import com.calvezo.app.event.NetworkEventListener;
import com.calvezo.app.fragment.vod.event.ListFragmentEvent;
import com.octo.android.robospice.SpiceManager;

import de.greenrobot.event.EventBus;

/**
 * Abstract fragment which holds list fragment entities like adapter and {@link SpiceManager}.
 */
public abstract class RoboListHolderFragment
        extends Fragment
        implements ClickEventListener.ErrorRetryClick,
        NetworkEventListener.NetworkStateChanged {

    protected final EventBus mEventBus = EventBus.getDefault();

    protected SpiceManager mSpiceManager;

    private Adapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the adapter and SpiceManager
        // survive rotation, and registration here lasts until onDestroy.
        setRetainInstance(true);
        mEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        mEventBus.unregister(this);
        // destroy Spice service, when fragment is destroyed
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            // Nulling it makes a later destroy or recreate start from a clean state.
            mSpiceManager.shouldStop();
            mSpiceManager = null;
        }
        super.onDestroy();
    }

    /**
     * Set list fragment adapter, used to check whether data is already loaded.
     *
     * @param adapter new adapter to set
     */
    protected void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Create {@link SpiceManager} to handle network requests.
     */
    private void createSpiceManager() {
        // destroy if exists
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            // Any started manager is stopped before a new one replaces it, so repeated reloads do
            // not leave several running.
            mSpiceManager.shouldStop();
        }
        // create new
        mSpiceManager = new SpiceManager(VodService.class);
        mSpiceManager.start(getActivity().getApplicationContext());
    }

    protected void requestData() {
        // switch to loading views state (show loading progress)
        mEventBus.post(new ListFragmentEvent.Loading());

        // retry creating Spice Service on every data reload
        createSpiceManager();
    }

    @Override
    public void onEventMainThread(ClickEvent.ErrorRetryClick event) {
        // Retries and reconnects only reload while the adapter is empty or unset.
        if (!isLoaded()) {
            requestData();
        }
    }

    @Override
    public void onEventMainThread(NetworkEvent.NetworkStateChanged event) {
        if (!isLoaded() && event.isConnected()) {
            requestData();
        }
    }

    private boolean isLoaded() {
        return mAdapter != null && !mAdapter.isEmpty();
    }
}
