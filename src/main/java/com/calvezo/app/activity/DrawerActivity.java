/*
 * Base activity for screens with a navigation drawer. It keeps the drawer fragment's indicator in
 * step with the fragment back stack, sends drawer selections to top-level screens or to outside
 * actions, and runs logout. openTopActivity replaces the whole task with the chosen screen and
 * sets mIsDrawerNavigating while it does so. finish() reads that flag to tell drawer navigation
 * apart from the user leaving the root screen; only in the second case does it clear the channel
 * adapter and the user, and outside MainActivity it also starts ExitActivity. Logout runs as a
 * command through the async task manager, and onTaskComplete then posts onUserLogoutComplete.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.activity.preferences.PreferencesActivity;
import com.calvezo.app.activity.vod.VodBrowserActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.fragment.drawer.DrawerFragment;
import com.calvezo.app.util.AsyncTaskManager.Command.LogoutCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

public abstract class DrawerActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener,
                   DrawerFragment.OnDrawerItemSelected {

    private static final String TAG = Log.makeLogTag(DrawerActivity.class);

    private DrawerFragment mDrawer;
    private DrawerLayout   mDrawerLayout;
    /**
     * Static, so the value outlives the activity that set it; openTopActivity stores the outgoing
     * screen's default item here, and the next screen reads it through getPreviousDrawerItem.
     */
    private static int     sPreviousDrawerItem;
    /**
     * True only while openTopActivity is starting the next screen and finishing this one, so that
     * finish() skips its exit cleanup.
     */
    private boolean        mIsDrawerNavigating;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so each registration made here is undone once.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        // Runs after each setContentView, so the field follows the current layout; it stays null
        // when the layout has no drawer_layout, and openDrawer, isDrawerOpen and lockDrawer all
        // allow for that.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final DrawerFragment drawer = getDrawer();
        if (null != drawer) {
            // Subclasses return false from isDrawerIndicatorEnabled to start with the up indicator
            // instead.
            drawer.setDrawerIndicatorEnabled(isDrawerIndicatorEnabled());
        }
    }

    @Override
    public void onBackStackChanged() {
        final DrawerFragment drawer = getDrawer();
        if (null != drawer) {
            // The drawer indicator shows only when the back stack is empty; with one fragment
            // pushed the count is 1, so the up indicator shows instead.
            drawer.setDrawerIndicatorEnabled(0 == getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    protected boolean isDrawerIndicatorEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Reads the field instead of calling getDrawer(); onPostCreate normally fills it first.
        return (null != mDrawer && mDrawer.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Nullable
    private DrawerFragment getDrawer() {
        if (null == mDrawer) {
            // Only a non-null lookup is cached; a null result is retried on the next call.
            mDrawer = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer);
        }
        return mDrawer;
    }

    public void openDrawer() {
        if (null != mDrawerLayout) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        } else {
            Log.w(TAG, "Cannot open drawer, layout not found");
        }
    }

    public boolean isDrawerOpen() {
        return null != mDrawerLayout && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void lockDrawer(final boolean lock) {
        if (null != mDrawerLayout) {
            // Locking holds the drawer closed; unlocking restores normal swipe and open behaviour.
            mDrawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    : DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            Log.w(TAG, "Cannot lock drawer, layout not found");
        }
    }

    /**
     * Gives callers the same path as a click on a drawer item.
     */
    public void selectDrawerItem(final int resId) {
        onDrawerItemSelected(resId);
    }

    @Override
    public void onDrawerItemSelected(final int resId) {
        switch (resId) {
            case R.id.drawer_item_recordings:
                // Recordings open only when DVR is enabled; otherwise a toast is shown and the
                // screen stays.
                if (API.getInstance().isDvrEnabled()) {
                    openTopActivity(RecordingsActivity.class);
                } else {
                    Toast.makeText(this, R.string.recordings_login, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.drawer_item_live:
                openTopActivity(MainActivity.class);
                break;
            case R.id.drawer_item_demand:
                openTopActivity(VodBrowserActivity.class);
                break;
            case R.id.drawer_item_social:
                final PackageManager packageManager = getPackageManager();
                // Prefers the installed social app, launched only if its launch intent resolves to
                // an activity; otherwise the configured URL is opened.
                final Intent social = packageManager.getLaunchIntentForPackage(getString(R.string.social_app));
                if (null != social && null != social.resolveActivity(packageManager)) {
                    startActivity(social);
                } else {
                    AndroidUtils.openLink(this, getString(R.string.social_url));
                }
                break;
            case R.id.drawer_item_subscriptions:
                openTopActivity(SubscriptionsActivity.class);
                break;
            case R.id.drawer_item_login:
                if (!API.getInstance().isLoggedIn()) {
                    // Opens login and waits for a result under request code 2; a user who is
                    // already logged in is logged out instead.
                    startActivityForResult(new Intent(this, LoginActivity.class), 2);
                } else {
                    logout();
                }
                break;
            case R.id.drawer_item_preferences:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.drawer_item_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                break;
            default:
                break;
        }
    }

    protected void openTopActivity(final Class<?> clazz) {
        openTopActivity(new Intent(this, clazz));
    }

    protected void openTopActivity(final Intent intent) {
        // CLEAR_TASK together with NEW_TASK clears the task before the target starts, so the
        // target becomes its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Set before finish() so it skips the exit cleanup; the finally block resets it even if
        // startActivity throws.
        mIsDrawerNavigating = true;
        try {
            sPreviousDrawerItem = getDefaultSelectedItem();
            startActivity(intent);
            finish();
        } finally {
            mIsDrawerNavigating = false;
        }
    }

    @Override
    public void finish() {
        // Only the last activity in the task, closed by something other than drawer navigation,
        // counts as leaving the app: the channel adapter is reset and the user is cleared.
        if (isTaskRoot() && !mIsDrawerNavigating) {
            ChannelHelper.resetAdapter();
            API.getInstance().setUser(null);
            // MainActivity just finishes; any other root screen first starts ExitActivity in a
            // cleared new task, and ExitActivity finishes itself at once.
            if (!(this instanceof MainActivity)) {
                final Intent intent = new Intent(this, ExitActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        super.finish();
    }

    /**
     * Each subclass returns the drawer item id of its own screen; openTopActivity records it as
     * the previous item.
     */
    public abstract int getDefaultSelectedItem();

    private void logout() {
        // The subclass hook runs before the Facebook session is closed and before the logout task
        // is queued.
        onUserLogout();
        if (LoginActivity.isFacebookEnabled()) {
            LoginActivity.closeFacebookSession();
        }
        final Task task = new Task(new LogoutCommand(this));
        task.setMessage(getString(R.string.activity_logout) + "...");
        // The result comes back through onTaskComplete, which matches it by the command name
        // "Logout".
        getAsyncTaskManager().setupTask(task);
    }

    @Override
    public void onTaskComplete(final Task task) {
        super.onTaskComplete(task);
        if (null != task && !task.isCancelled() && "Logout".equals(task.getCommandName())) {
            // Posting defers the hook until after onTaskComplete has returned, on the looper of
            // the thread that runs this method.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onUserLogoutComplete();
                }
            });
        }
    }

    /**
     * Handle user logout.
     */
    protected void onUserLogout() {
    }

    /**
     * Handle user logout completion.
     */
    protected void onUserLogoutComplete() {
    }

    /**
     * The value is static, so it was written by whichever screen last navigated through
     * openTopActivity.
     */
    public int getPreviousDrawerItem() {
        return sPreviousDrawerItem;
    }
}
