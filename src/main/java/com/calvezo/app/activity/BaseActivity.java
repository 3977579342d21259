/*
 * Common base for the app's activities: a reusable toast, a lazily created AsyncTaskManager tied
 * to the lifecycle, Up navigation, key forwarding to fragments, action bar visibility events and
 * the Chromecast route button. The task manager is enabled in onStart, onResume and
 * onActivityResult, and disabled in onPause and onStop, so it is switched on only between those
 * callbacks. The image loader is stopped in onStop and its memory cache is cleared on low memory.
 * Subclasses override onTaskComplete to receive results and isChromecastButtonEnabled to hide the
 * cast button.
 */
package com.calvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.events.ActionBarVisibilityEvent;
import com.calvezo.app.upnp.MediaRouteActionProviderExt;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.OnTaskCompleteListener;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.util.FragmentUtils;
import com.calvezo.util.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends ActionBarActivity implements OnTaskCompleteListener {

    /**
     * Set only when a cast device is connected while the menu is built and null otherwise, which
     * the pause and resume helpers check.
     */
    private MediaRouteActionProviderExt mMediaRouteActionProvider;

    private Toast mToast;
    private AsyncTaskManager mAsyncTaskManager;

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One toast is created up front and reused, so a new message replaces the shown text
        // instead of queueing another toast.
        mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
    }


    @Override
    protected void onStart() {
        super.onStart();
        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeChromecastActionProvider();
        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseChromecastActionProvider();
        getAsyncTaskManager().setEnabled(false);
    }

    @Override
    protected void onStop() {
        // Stops pending image loads as the activity leaves the screen, before the superclass stop
        // runs.
        ImageLoader imageLoader = getImageLoader();
        if (imageLoader != null) {
            imageLoader.stop();
        }
        getAsyncTaskManager().setEnabled(false);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult can arrive while the activity is still paused, so the manager is
        // re-enabled here rather than waiting for onResume.
        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    public void onLowMemory() {
        ImageLoader imageLoader = getImageLoader();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
        }
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            // Up pops the fragment back stack first, and behaves like Back only when the stack is
            // empty.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                onBackPressed();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public Context getContext() {
        return this;
    }

    public ImageLoader getImageLoader() {
        return ImageLoaderUtils.getInstance(getContext());
    }

    protected final void showToast(int textId) {
        mToast.setText(textId);
        mToast.show();
    }

    protected final void showToast(String text) {
        mToast.setText(text);
        mToast.show();
    }

    public AsyncTaskManager getAsyncTaskManager() {
        // Created on first use; a task retained through a configuration change via
        // getLastCustomNonConfigurationInstance is handed to the new manager.
        if (mAsyncTaskManager == null) {
            mAsyncTaskManager = new AsyncTaskManager(this, this);
            mAsyncTaskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());
        }

        return mAsyncTaskManager;
    }

    @Override
    public void onTaskComplete(Task task) {
    }

    protected void setupBackActionBar(int titleId) {
        String title = getString(titleId);
        setupBackActionBar(title);
    }

    protected void setupBackActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fragments get the key first; the activity's default handling runs only if none of them
        // consumed it.
        return FragmentUtils.onKeyPress(getSupportFragmentManager(), keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return FragmentUtils.onKeyPress(getSupportFragmentManager(), keyCode, event)
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return FragmentUtils.onKeyLongPress(getSupportFragmentManager(), keyCode, event)
                || super.onKeyLongPress(keyCode, event);
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
        // Sticky, so subscribers that register later still get the latest visibility state.
        EventBus.getDefault().postSticky(new ActionBarVisibilityEvent(false));
    }

    public void showActionBar() {
        getSupportActionBar().show();
        Handler mHandler = new Handler();
        // The shown event waits for the medium animation time, so subscribers react after the
        // action bar has animated in.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().postSticky(new ActionBarVisibilityEvent(true));
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The cast button appears only after the drawer has been learned and when the subclass
        // allows it.
        if (PrefUtils.isDrawerLearned(this) && isChromecastButtonEnabled()) {
            initChromecastButton(menu);
        }
        return true;
    }

    protected boolean isChromecastButtonEnabled() {
        return true;
    }

    private void initChromecastButton(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_chromecast, menu);

        OutputDeviceManager outputDeviceManager = OutputDeviceManager.getInstance();
        // The cast menu is inflated either way, but its action provider is wired only when a
        // device is connected.
        if (!outputDeviceManager.isConnected()) {
            return;
        }

        MenuItem mediaRouteMenuItem = menu.findItem(R.id.menu_choose_output);
        if (mediaRouteMenuItem != null) {
            mMediaRouteActionProvider = (MediaRouteActionProviderExt) MenuItemCompat
                    .getActionProvider(mediaRouteMenuItem);
            mMediaRouteActionProvider
                    .setRouteSelector(outputDeviceManager.getMediaRouteSelector());
        }
    }

    private void pauseChromecastActionProvider() {
        if (mMediaRouteActionProvider != null) {
            mMediaRouteActionProvider.pause();
        }
    }

    private void resumeChromecastActionProvider() {
        if (mMediaRouteActionProvider != null) {
            mMediaRouteActionProvider.resume();
        }
    }
}
