/*
 * Hosts the navigation drawer list and ties it to the activity's DrawerLayout and action bar
 * toggle. onCreateView builds the list and its DrawerAdapter, and onActivityCreated then wires the
 * toggle to the drawer and checks the activity's default row. A tap closes the drawer and only
 * records the chosen item; the toggle's close callback later reports it to the activity through
 * OnDrawerItemSelected. Login changes arrive over EventBus while the fragment is attached and
 * rebind the rows. The first time the drawer opens, a one-time showcase points at the demand row.
 */
package com.calvezo.app.fragment.drawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.espian.showcaseview.view.ShowcaseOptions;
import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.event.ApiEventListener;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.showcaseview.ShowcaseManager;
import com.calvezo.util.AndroidUtils;

import de.greenrobot.event.EventBus;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class DrawerFragment extends Fragment implements ApiEventListener.AuthorizationChanged {

    /**
     * Filled lazily by getDrawerLayout from the activity's view tree, not from the fragment's own
     * view.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;

    /**
     * Stays null when the activity does not implement the interface, and then closed-drawer
     * selections are dropped.
     */
    private OnDrawerItemSelected mItemSelectedCallback;

    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Holds a tapped item until the drawer has fully closed. onDrawerClosed delivers it and then
     * clears it.
     */
    private DrawerItem mPendingSelectedItem;

    private DrawerAdapter mDrawerAdapter;
    private final EventBus mEventBus = EventBus.getDefault();

    public DrawerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so mDrawerAdapter already exists for selectDefaultItem, and the
        // activity layout holding the DrawerLayout is in place.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout == null) {
            throw new NullPointerException("Cant find drawer layout for this activity.");
        }

        //noinspection deprecation
        mDrawerToggle = new DrawerToggle(drawerLayout);

        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // listen for drawer open/close through the toggle
        drawerLayout.setDrawerListener(mDrawerToggle);
        // Matches the indicator to whether the drawer is currently open or closed.
        mDrawerToggle.syncState();

        selectDefaultItem();
    }

    @Nullable
    private DrawerLayout getDrawerLayout() {
        if (mDrawerLayout == null) {
            Activity activity = getActivity();
            if (activity != null) {
                mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            }
        }
        return mDrawerLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Registration here is paired with unregistration in onDetach, so auth events reach the
        // fragment only while it is attached.
        mEventBus.register(this);

        if (activity instanceof OnDrawerItemSelected) {
            mItemSelectedCallback = (OnDrawerItemSelected) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mEventBus.unregister(this);
        mItemSelectedCallback = null;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mDrawerAdapter = new DrawerAdapter(getActivity());
        mDrawerListView.setAdapter(mDrawerAdapter);

        return mDrawerListView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle != null ? mDrawerToggle
                .onOptionsItemSelected(item) : super.onOptionsItemSelected(item);
    }

    /**
     * The default item always matches its own id, so no pending item is set. The call only closes
     * the drawer and checks the active row. An id missing from the adapter becomes -1 and checks
     * nothing.
     */
    private void selectDefaultItem() {
        if (mDrawerAdapter != null && getActivity() instanceof DrawerActivity) {
            DrawerActivity activity = (DrawerActivity) getActivity();
            selectItem(mDrawerAdapter.getPositionById(activity.getDefaultSelectedItem()));
        }
    }

    private void selectItem(final int position) {
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(getView());
        }

        // The activity is cast without a check, so this path needs a DrawerActivity host.
        DrawerActivity activity = (DrawerActivity) getActivity();
        // The checked row is the activity's current item, not the tapped one. If the default sits
        // at position 2 and the user taps position 4, row 2 stays checked and item 4 becomes
        // pending until the activity's default changes.
        int activePos = mDrawerAdapter.getPositionById(activity.getDefaultSelectedItem());
        if (activePos >= 0 && mDrawerListView != null) {
            mDrawerListView.setItemChecked(activePos, true);
        }

        if (position >= 0 && position < mDrawerAdapter.getCount()) {
            final DrawerItem selectedItem = (DrawerItem) mDrawerAdapter.getItem(position);
            // Tapping the item that is already active only closes the drawer.
            if (activity.getDefaultSelectedItem() != selectedItem.getId()) {
                mPendingSelectedItem = selectedItem;
            }
        }
    }

    public void setDrawerIndicatorEnabled(final boolean enable) {
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(enable);
        }
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onEventMainThread(final ApiEvent.AuthorizationChanged event) {
        if (mDrawerAdapter != null) {
            mDrawerAdapter.notifyDataSetChanged();
        }
    }

    public interface OnDrawerItemSelected {
        void onDrawerItemSelected(int id);
    }

    /**
     * Also updates the action bar title and delivers deferred selections once the drawer settles.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {

        public DrawerToggle(final DrawerLayout drawerLayout) {
            super(
                    getActivity(),                    /* host Activity */
                    drawerLayout,                    /* DrawerLayout object */
                    R.drawable.ic_drawer,             /* nav drawer icon to replace 'Up' caret */
                    R.string.drawer_open,  /* "open drawer" description */
                    R.string.drawer_close  /* "close drawer" description */
            );
        }

        /**
         * Called when a drawer has settled in a completely open state.
         */
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            // Drawer callbacks can arrive when the fragment is no longer added and getActivity is
            // null, so they stop here.
            if (!isAdded()) {
                return;
            }

            updateDrawerState(AndroidUtils.getApplicationName(getActivity()));

            // The preference is marked before showCase runs, so the guide is attempted only once
            // even if the demand row is not found.
            if (!PrefUtils.isDrawerLearned(getActivity())) {
                PrefUtils.markDrawerLearned(getActivity());

                showCase();
            }
        }

        /**
         * Called when a drawer has settled in a completely closed state.
         */
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            if (!isAdded()) {
                return;
            }

            updateDrawerState(getActivity().getTitle());

            if (mPendingSelectedItem != null) {
                if (mItemSelectedCallback != null) {
                    mItemSelectedCallback.onDrawerItemSelected(mPendingSelectedItem.getId());
                }
                // The item is cleared even when there is no callback, so an old selection is never
                // delivered on a later close.
                mPendingSelectedItem = null;
            }
        }

        private void updateDrawerState(final CharSequence title) {
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            // Invalidating the options menu lets the activity rebuild its action items for the new
            // drawer state.
            activity.supportInvalidateOptionsMenu();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    private void showCase() {
        if (mDrawerListView == null || mDrawerAdapter == null) {
            return;
        }
        // If the demand item is absent, the position is -1, getChildAt returns null and nothing is
        // shown. The row must also be laid out as a child of the list.
        final int pos = mDrawerAdapter.getPositionById(R.id.drawer_item_demand);
        View view = mDrawerListView.getChildAt(pos);
        if (view != null) {
            View icon = view.findViewById(R.id.icon);
            if (icon != null) {
                final ShowcaseOptions options = new ShowcaseOptions.Builder()
                        .setShowcaseId(R.id.drawer_item_demand)
                        .setShotType(0)
                        .setFadeInDuration(2000)
                        .setFadeOutDuration(2000)
                        .setScale(0.5f)
                        .create();

                ShowcaseManager.getInstance().show(
                        R.id.drawer_item_demand,
                        icon,
                        getActivity(),
                        R.string.drawer_demand,
                        R.string.drawer_demand_description,
                        options);
            }
        }
    }
}
