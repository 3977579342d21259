package com.calvezo.app.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManagerGlobal;
import android.view.View;
import android.widget.ExpandableListView;

import com.calvezo.app.R;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.view.AbstractTimeBar;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import backend.BackendServer;
import host.LiveScreen;
import host.StandInDlna;
import host.VodServiceBinding;

/**
 * Base of the live screen's tests: the backend stand-in and the DLNA renderer stand-in run; each
 * test begins logged out, on a tablet in landscape on Wi-Fi, as a returning user (the drawer
 * learned), and starts the live screen as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public abstract class LiveCase {
    protected ActivityController<MainActivity> mController;
    protected MainActivity mActivity;

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @Before
    public void device() throws Exception {
        freshProcess();
    }

    /** The state a fresh process starts the live screen in (also for live screen tests outside this case). */
    public static void freshProcess() throws Exception {
        // The live screen binds the app's UPnP service for its cast button; the on-demand screens bind VodService.
        StandInDlna.start(RuntimeEnvironment.getApplication());
        VodServiceBinding.bind(RuntimeEnvironment.getApplication());
        // A fresh process: no user, no session, no channel list, the default channel still to
        // play, no stored login, the phone as the output (earlier tests leave these in statics).
        API.getInstance().setUser(null);
        API.getInstance().resetSession();
        ChannelHelper.resetAdapter();
        ReflectionHelpers.setStaticField(ChannelHelper.class, "mPlayDefaultChannelOnLoad", true);
        ReflectionHelpers.setStaticField(MainActivity.class, "mShowLoadingScreen", true);
        ReflectionHelpers.setStaticField(AccountHelper.class, "mAuthSetting", null);
        ReflectionHelpers.setStaticField(OutputDeviceManager.class, "mInstance", null);
        WifiStateReceiver.setCheckerEnabled(true);
        LiveScreen.setWifi(true);
        LiveScreen.openStreams();
        LiveScreen.installBrowser();
        PrefUtils.markDrawerLearned(RuntimeEnvironment.getApplication());
    }

    @After
    public void off() {
        close();
        StandInDlna.stop();
    }

    protected void close() {
        if (mController != null && !mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Starts the live screen with the intent and waits until its channel list shows and what it
     * started by itself (the default channel) has settled.
     */
    protected MainActivity startLive(Intent intent) throws Exception {
        mController = LiveScreen.start(intent);
        mActivity = mController.get();
        waitUntil("the channel list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.getChannelHelper().isChannelListLoaded();
            }
        });
        // The default channel starts 100 ms after the list loads (ChannelHelper.afterLoadInit).
        LiveScreen.idleFor(100);
        waitUntil("the start to settle", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mActivity.getAsyncTaskManager().isWorking()
                        && (mActivity.getVideoHelper().getPlayedUrl() == null || mActivity.getVideoHelper().isPlaying());
            }
        });
        return mActivity;
    }

    protected MainActivity startLive() throws Exception {
        return startLive(new Intent(Intent.ACTION_MAIN));
    }

    protected static void idle() {
        LiveScreen.idleFor(0);
    }

    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        LiveScreen.idleUntil(mActivity, what, 20, condition);
    }

    protected ExpandableListView channelList() {
        return (ExpandableListView) mActivity.findViewById(R.id.channels_list);
    }

    /**
     * The row of a channel in the list as shown, by group and child position.
     */
    protected View channelRow(int group, int child) {
        ExpandableListView list = channelList();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertNotNull("no row for " + group + "/" + child, row);
        return row;
    }

    /**
     * Taps the channel's row and waits until it plays.
     */
    protected void tapChannel(int group, int child) throws Exception {
        clickChannel(group, child);
        waitUntilPlaying(mActivity.getChannelHelper().getAdapter().getChild(group, child).getId());
    }

    /**
     * Taps the channel's row.
     */
    protected void clickChannel(int group, int child) {
        ExpandableListView list = channelList();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(channelRow(group, child), flat, list.getItemIdAtPosition(flat));
    }

    /**
     * A view of the player's controls (their own panel window), shown by a tap on the player when
     * they are hidden.
     */
    protected View control(int id) throws Exception {
        View view = findInWindows(id);
        if (view == null) {
            View player = mActivity.getVideoHelper().getPlayer();
            long now = SystemClock.uptimeMillis();
            player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            LiveScreen.idleFor(500);
            view = findInWindows(id);
        }
        assertNotNull("no control " + id, view);
        return view;
    }

    private static View findInWindows(int id) {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    protected void waitUntilPlaying(final int channelId) throws Exception {
        waitUntil("channel " + channelId + " to play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.getVideoHelper().isPlaying() && mActivity.getVideoHelper().getChannelInfo() != null
                        && mActivity.getVideoHelper().getChannelInfo().getId() == channelId;
            }
        });
    }

    /**
     * Takes the bar's thumb, wherever it stands, and drags it to x.
     */
    protected static void dragThumb(AbstractTimeBar bar, int x) {
        long now = SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        boolean taken = false;
        for (int from = 0; from < bar.getWidth() && !taken; from += 4) {
            taken = bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        }
        assertTrue("the thumb", taken);
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
    }
}
