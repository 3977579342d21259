/*
 * Shows the subscriptions list as a drawer screen, with the work done by a lazily created
 * SubscriptionsHelper. The helper shows its content on every start and reloads it after the
 * refresh menu item or a user logout. It also receives completed "Subscriptions" and "Checkout"
 * tasks. Orientation is left free on large screens or when the settings ask for the channels list
 * only; otherwise it is locked to portrait.
 */
package com.calvezo.app.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.Settings;
import com.calvezo.app.activity.helper.SubscriptionsHelper;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

public class SubscriptionsActivity extends DrawerActivity {
    private SubscriptionsHelper mSubscriptionsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        if (ScreenHelper.isLargeScreen() || Settings.getInstance().getApplication().isShowOnlyChannelsList()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to the screen shows the helper's content again.
        getSubscriptionsHelper().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The refresh item is added only while the drawer is closed.
        if (!isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.menu_refresh, menu);
        }
        return true;
    }

    @Override
    protected void onUserLogoutComplete() {
        super.onUserLogoutComplete();
        getSubscriptionsHelper().update();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.menu_item_refresh) {
            getSubscriptionsHelper().update();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_subscriptions;
    }

    /**
     * The helper is created on first use and reused afterwards, so every caller shares one
     * instance.
     */
    public SubscriptionsHelper getSubscriptionsHelper() {
        if (mSubscriptionsHelper == null) {
            mSubscriptionsHelper = new SubscriptionsHelper(this);
        }
        return mSubscriptionsHelper;
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        if (task == null) {
            Log.d("Subscriptions onTaskComplete: null");
            return;
        }
        if (task.isCancelled()) {
            Log.d("Subscriptions task canceled!");
            // On cancellation the screen closes only when no subscriptions are stored globally,
            // leaving nothing to show; otherwise it stays on the existing data.
            if (CalveZoTV.getInstance().getSubscriptions() == null) {
                finish();
            }
            return;
        }
        // The two command checks are independent ifs, each sending its result to a different
        // helper method.
        if (task.getCommandName().equals("Subscriptions")) {
            getSubscriptionsHelper().onSubscriptions(task);
        }
        if (task.getCommandName().equals("Checkout")) {
            getSubscriptionsHelper().onCheckout(task);
        }
    }
}
