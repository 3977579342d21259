/*
 * Runs the live-TV screen: a loading view until the channel list arrives, then a channel list
 * beside or under a video holder, with a search field, banners and a drawer. Channel and playback
 * work goes to a ChannelHelper and a VideoHelper, which are created lazily and shared through
 * getters. Finished async tasks come back through onTaskComplete and are routed by command name on
 * a Handler. The Wi-Fi and location listeners are attached in onStart/onResume and detached in
 * onPause/onStop. Launch intents can carry a pending open action or recording, and these are acted
 * on only once the channel list is loaded.
 */
package com.calvezo.app.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.helper.ChannelHelper;
import com.calvezo.app.activity.helper.VideoHelper;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Banner;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Share;
import com.calvezo.app.menu.SeekMenu;
import com.calvezo.app.menu.ShareMenu;
import com.calvezo.app.receiver.LocationReceiver;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.app.statistics.lastwatched.LastWatchedMediaInfoListener;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.GooglePlayServices;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.app.util.ads.brightrollsdk.Ad;
import com.calvezo.app.util.easytracking.EasyTracker;
import com.calvezo.app.util.easytracking.TrackerParameterLoader;
import com.calvezo.app.util.support.Honeycomb;
import com.calvezo.app.util.support.SupportUtils;
import com.calvezo.app.widget.banner.BannerFactory;
import com.calvezo.app.widget.banner.BannerView;
import com.calvezo.app.widget.banner.DfpBannerFactory;
import com.calvezo.app.widget.banner.MopubBannerFactory;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the global layout listener so that every layout pass can compare the window root
 * height with the activity root height, and hide the banners while the soft keyboard takes up
 * space.
 */
@TargetApi(9)
public class MainActivity extends DrawerActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Id of the fake channel that opens the on-demand drawer item in fakeChannelHandled when the
     * vod_enabled resource is true; other fake channels open their URL instead.
     */
    private static final int CHANNEL_VOD_ID = 3000;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int ACTIVITY_REQUEST_TVGUIDE = 1;
    public static final int ACTIVITY_REQUEST_LOGIN = 2;

    /**
     * Pixel threshold that onGlobalLayout uses twice: a height change must be larger than this to
     * count, and a height difference larger than this means the keyboard is up.
     */
    private static final int SYSTEM_KEYBOARD_HEIGHT = 150;

    /**
     * Result code that the TV guide and login screens must return for their extras to be read; it
     * is not the platform's Activity.RESULT_OK, which is -1.
     */
    public static final int ACTIVITY_RESULT_OK = 1;

    /**
     * Static, so the value survives re-creation of the activity within the process;
     * updateLoadingState reads it to pick between the loading view and the main view.
     */
    private static boolean mShowLoadingScreen = true;
    /**
     * One-shot flag for the process: the location listener clears it the first time it triggers a
     * reload, so later location updates never reload the list again.
     */
    private static boolean mUpdateLocationOnStart = true;
    /**
     * Set in init to the most recent MainActivity; stays null until an instance has run init.
     */
    private static MainActivity mInstance;

    /**
     * Assigned in onCreateOptionsMenu only when the drawer is closed; it may be null before that,
     * so every search helper checks it first.
     */
    private MenuItem mSearchItem;
    private ShareMenu mShareMenu;
    private RelativeLayout mLoadingHolder;
    private LinearLayout mActivityHolder;
    private LinearLayout mVideoHolder;
    private View mVideoHolderSeparator;

    private View mRootView;
    private View mActivityRootView;

    private LastWatchedMediaInfoListener mLastWatchedMediaInfoListener;

    private WifiStateReceiver mWifiReceiver;
    /**
     * Records whether video was playing when the no-Wi-Fi dialog appeared; on reconnect, or when
     * the user taps OK, playback resumes only if this is true.
     */
    private boolean mPlayAfterWifi;

    /**
     * The no-Wi-Fi dialog currently shown, if any; the reconnect path only acts while this is
     * non-null and showing.
     */
    private AlertDialog mWifiDialog;
    private String mDvrImage;
    private String mDvrTitle;

    /**
     * Free-channel id taken from a successful login result; onActivityResult resets it to 0 at the
     * start of every result.
     */
    private int mRedirectToFreeChannel=0;

    /**
     * Last measured height difference between the window root and the activity root;
     * onGlobalLayout compares each new value against it.
     */
    private int mLastKeyboardHeight=0;

    /**
     * Banner views that are currently attached; destroyBanners swaps in a fresh list so later
     * visibility calls skip destroyed views.
     */
    private List<BannerView> mBanners = new ArrayList<BannerView>();
    
    private BannerFactory mBannerFactory;

    /**
     * When Wi-Fi comes back this acts only if the dialog is still up: it dismisses it, reloads
     * channel data and resumes playback when it was interrupted. When Wi-Fi drops the dialog is
     * skipped during playback. Any exception is only logged.
     */
    private WifiStateReceiver.WifiListener mWifiListener = new WifiStateReceiver.WifiListener() {
        @Override
        public void onWifiStateChanged(boolean connected) {
            Log.d("WifiStateChanged => " + connected);
            try {
                if (connected) {
                    if (mWifiDialog != null && mWifiDialog.isShowing()) {
                        mWifiDialog.dismiss();
                        mWifiDialog = null;
                        getChannelHelper().loadChannelsData();
                        // Resumes only for video states 2 or 3, the values set while the video
                        // holder is on screen, so in state 1 nothing restarts.
                        if (mPlayAfterWifi && (getVideoHelper().getState() == 3 || getVideoHelper().getState() == 2)) {
                            getVideoHelper().resume();
                        }
                    }
                }
                else {
                    if (getVideoHelper().isPlaying()) {
                        Log.d("Player is active, skip wifi dialog...");
                    }
                    else {
                        showWifiDialog();
                    }
                }
            }
            catch (Exception e) {
                Log.d("onWifiStateChanged: " + e.getMessage());
            }
        }
    };

    /**
     * Reloads the channel list once after a valid location fix arrives. It waits until the list is
     * loaded, nothing is playing and no async task is running; if a guard fails, the flag stays
     * set and a later update tries again.
     */
    private LocationReceiver.LocationListener mLocationListener = new LocationReceiver.LocationListener() {
        @Override
        public void onLocationUpdate() {
            if (!mUpdateLocationOnStart) {
                return;
            }
            if (!API.getInstance().getLocation().isValid()) {
                return;
            }
            if (!getChannelHelper().isChannelListLoaded()) {
                return;
            }
            if (getVideoHelper().isPlaying()) {
                return;
            }
            AsyncTaskManager taskManager = getAsyncTaskManager();
            if (taskManager.isWorking()) {
                return;
            }

            Log.d("Update channel list by new location");
            // Cleared before the delayed post, so a second location update during the one-second
            // wait cannot queue another reload.
            mUpdateLocationOnStart = false;
            // After one second a toast tells the user about the location reload, then a new init
            // request rebuilds the channel list.
            getAsyncHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), getContext().getString(R.string.main_location_reload), Toast.LENGTH_LONG).show();
                    getChannelHelper().sendInitRequest();
                }
            }, 1000);
        }
    };

    private Handler mAsyncHandler;
    private ChannelHelper mChannelHelper;
    private VideoHelper mVideoHelper;
    /**
     * Channel id chosen in the TV guide, to be played afterwards; 0 means none, and every activity
     * result resets it.
     */
    private int mPlayAfterTvguide;
    /**
     * Id of the recording to play; playChannel(String) uses it for tracking, so setPlayDvr must be
     * called before that overload.
     */
    private int mPlayDvrId;
    private String mPlayDvr;

    /**
     * Action parsed from the latest launch intent; checkOpenAction consumes it once the channel
     * list is loaded.
     */
    private OpenAction mOpenAction;

    /**
     * Posted after an ad activity finishes, to request info for the channel the ad was shown for;
     * ids of 0 or less are ignored.
     */
    private class ChannelInfoRunnable implements Runnable {
        private int mChannel;

        public ChannelInfoRunnable(int channel) {
            this.mChannel = channel;
        }

        @Override
        public void run() {
            if (mChannel > 0) {
                endSearch();
                // Small screens switch to the full player before the info request; big screens
                // already show the video beside the list.
                if (!ScreenHelper.isBig()) {
                    showPlayer();
                }
                googleSendShowChannel(mChannel);
                getVideoHelper().sendChannelInfoRequest(mChannel);
            }
        }
    }

    /**
     * Routes a finished task to its handler by command name (Init, ChannelInfo, RecordRequest,
     * BrokenChannel); a null task or any other name does nothing.
     */
    private class TaskReader implements Runnable {
        private Task mTask;

        public TaskReader(Task task) {
            mTask = task;
        }

        @Override
        public void run() {
            if (mTask != null) {
                if (mTask.getCommandName().equals("Init")) {
                    getChannelHelper().onInit(mTask);
                }
                if (mTask.getCommandName().equals("ChannelInfo")) {
                    getVideoHelper().onChannelInfo(mTask);
                }
                if (mTask.getCommandName().equals("RecordRequest")) {
                    getVideoHelper().onRecordRequest(mTask);
                }
                if (mTask.getCommandName().equals("BrokenChannel")) {
                    getVideoHelper().onBrokenChannel(mTask);
                }
            }
        }
    }

    /**
     * Returns the instance stored by init, or null if no MainActivity has been initialised in this
     * process.
     */
    public static MainActivity getInstance() {
        return mInstance;
    }
    
    /**
     * setContentView must run before init, because initView looks up views in that layout. The
     * open action is stored before init but acted on later, and the pending recording is read last
     * because init resets the recording fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity: onCreate()");

        OutputDeviceManager.getInstance().connect(this);

        setContentView(R.layout.activity_main);

        setTitle(R.string.drawer_live);

        actionbarMenuButtonWorkaround();

        setOpenAction(getIntent());

        // Hardware volume keys then adjust the music stream, unless dispatchMediaKeyEvent reports
        // that the video helper handled them itself.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Log.d("CONTENT PROVIDER AUTHORITY: com.pideostv.android.aff96825Rj.provider.MediaInfoProvider");
        
        init();

        parseRecordingPending();
    }
    
    /**
     * Clears the recording fields first, then copies the extras only when playDvr is non-empty; a
     * missing title or image extra is stored as null.
     */
    private void parseRecordingPending() {
        // set defaults
        setPlayDvr(0, "", "", "");
        Intent intent = getIntent();
        if (intent != null) {
            int dvrId = intent.getIntExtra("dvrId", 0);
            String dvrPlayId = intent.getStringExtra("playDvr");
            String dvrTitle = intent.getStringExtra("dvrTitle");
            String dvrImage = intent.getStringExtra("dvrImage");
            if (dvrPlayId != null && dvrPlayId.length() > 0) {
                setPlayDvr(dvrId, dvrTitle, dvrPlayId, dvrImage);
            }
        }
    }

    /**
     * Uses reflection to set the platform's private sHasPermanentMenuKey flag to false on this
     * ViewConfiguration, so the framework acts as if there is no hardware menu key. Any failure,
     * such as the field being absent, is ignored.
     */
    private void actionbarMenuButtonWorkaround() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * A new intent replaces any pending open action; it runs on the next checkOpenAction call, for
     * example the delayed one posted in onStart.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setOpenAction(newIntent);
    }

    private void setOpenAction(Intent intent) {
        mOpenAction = OpenAction.from(intent);
    }

    /**
     * Returns true only when an action was performed. While the channel list is not loaded the
     * action is kept for later; once it is loaded the action is cleared first, so an unknown
     * channel or an unhandled action type is dropped and not retried.
     */
    private boolean checkOpenAction() {
        if (mOpenAction == null) {
            return false;
        }
        if (!getChannelHelper().isChannelListLoaded()) {
            return false;
        }
        OpenAction openAction = mOpenAction;
        mOpenAction = null;
        if (CalveZoTV.getChannel(openAction.getId()) == null) {
            return false;
        }
        switch (openAction.getAction()) {
            case CHANNEL:
                playChannel(openAction.getId());
                break;
            case TVGUIDE:
                showTvGuide(openAction.getId(), true);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * True when no open action ran, so the caller can carry on with its usual start-up.
     */
    public boolean onLoadCompleted() {
        return !checkOpenAction();
    }

    /**
     * new Handler() binds to the Looper of the thread that first calls this, and every later
     * delayed runnable runs on that same thread.
     */
    public Handler getAsyncHandler() {
        if (mAsyncHandler == null) {
            mAsyncHandler = new Handler();
        }
        return mAsyncHandler;
    }

    /**
     * FLAG_KEEP_SCREEN_ON only stops the screen timing out while this window is visible; clearing
     * it restores normal timeout.
     */
    public void setScreenWaitLock(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Does nothing when there is no task manager or it has no progress dialog.
     */
    public void setAsyncDialogCancelable(boolean cancelable) {
        AsyncTaskManager atm = getAsyncTaskManager();
        if (atm != null) {
            ProgressDialog pd = atm.getDialog();
            if (pd != null) {
                pd.setCancelable(cancelable);
            }
            
        }
    }

    /**
     * Same guards as setAsyncDialogCancelable; the listener replaces any previous one on the
     * dialog.
     */
    public void setAsyncDialogOnCancelListener(DialogInterface.OnCancelListener listener) {
        AsyncTaskManager atm = getAsyncTaskManager();
        if (atm != null) {
            ProgressDialog pd = atm.getDialog();
            if (pd != null) {
                pd.setOnCancelListener(listener);
            }
        }
    }
    
    public boolean isShowLoadingScreen() {
        return mShowLoadingScreen;
    }

    /**
     * Writes the static field, so the value applies to every instance and to later re-creations.
     */
    public void setShowLoadingScreen(boolean mShowLoadingScreen) {
        MainActivity.mShowLoadingScreen = mShowLoadingScreen;
    }

    /**
     * initView must come before loadConfigurationState, because updateViewState touches the video
     * holder views it looks up. Both helpers are created here so that later callbacks find them
     * ready.
     */
    private void init() {
        Log.d("MainActivity: init");
        mInstance = this;

        setPlayAfterTvguide(0);
        setPlayDvr(0, "", "", "");
        mPlayAfterWifi = false;
        
        initView();
        mWifiReceiver = CalveZoTV.getInstance().getWifiStateReceiver();
        getVideoHelper();
        getChannelHelper();
        mLastWatchedMediaInfoListener = LastWatchedMediaInfoListener.getInstance();
        // Also started again in onStart and stopped in onDestroy.
        mLastWatchedMediaInfoListener.start();
        loadConfigurationState();
        getVideoHelper().activityOnCreate();
        
        Log.d("MainActivity: after init");
    }

    /**
     * Runs only when the tracker is not already active. Custom slot 1 marks BlackBerry devices and
     * slot 2 carries a non-empty affiliate id; then the activity start is reported.
     */
    public void initGoogleTracker() {
        if (!isGoogleTrackerActive()) {
            Log.d("GoogleTracker: init");
            TrackerParameterLoader tracker = new TrackerParameterLoader(this);
            EasyTracker.getTracker().setContext(this, tracker);
            if (SupportUtils.isBlackberry()) {
                EasyTracker.getTracker().setCustomVar(1, "vendor", "blackberry", 1);
            }
            if (!TextUtils.isEmpty(API.androidAffiliateId)) {
                EasyTracker.getTracker().setCustomVar(2, "affiliate", API.androidAffiliateId, 1);
            }
            
            EasyTracker.getTracker().trackActivityStart(this);
        }
    }

    /**
     * The share item is enabled only when a Share exists and reports enabled; its data is set
     * whenever a Share exists. Nothing happens before the menu is created.
     */
    private void configureShareMenu() {
        boolean isEnabled = false;
        Share share = API.getInstance().getShare();
        if (share != null) {
            if (share.isEnabled()) {
                isEnabled = true;
            }
        }
        if (mShareMenu != null) {
            mShareMenu.setEnabled(isEnabled);
            if (share != null) {
                mShareMenu.setData(share);
            }
        }
    }

    /**
     * Collapsing the search view resets the adapter filter to empty, so the full channel list
     * returns; expanding is always allowed.
     */
    private void configureSearch(MenuItem searchMenuItem) {
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ChannelsAdapter channelAdapter = getChannelHelper().getAdapter();
                if (channelAdapter != null) {
                    channelAdapter.getFilter().filter("");
                }
                return true;
            }
        });
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.buttons_search));
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening a full-screen edit box in
        // landscape, and IME_ACTION_SEARCH shows a search action key.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        searchView.setOnQueryTextListener(mOnSearchTextListener);
    }

    public void initShareButton() {
        configureShareMenu();
    }

    /**
     * Banners are set up for non-subscribers and torn down for subscribers. The first ad source
     * with a valid configuration, checked in the order written, picks the mode passed to the ads
     * helper; if none qualifies, the helper is not initialised.
     */
    public void initAds() {
        Log.d("ADS: init");
        
        if (!API.getInstance().isSubscriber()) {
            Log.d("MOPUB banner setup...");
            initBanners();
        }
        else {
            Log.d("MOPUB disabled for common subscriber...");
            destroyBanners();
        }

        if (API.getInstance().getGoogleIma().isValidConfiguration()) {
            getVideoHelper().getAdsHelper().init(6);
            Log.d("GoogleIma: initialized!");
        }
        else if (API.getInstance().getSmartclip().isValidConfiguration()) {
            getVideoHelper().getAdsHelper().init(3);
            Log.d("Smartclip: initialized!");
        }
        else if (API.getInstance().getBrightroll().isValidConfiguration()) {
            getVideoHelper().getAdsHelper().init(4);
            Log.d("Brightroll: initialized!");
        }
        else if (API.getInstance().getMopub().isFullscreenExists()) {
            getVideoHelper().getAdsHelper().init(5);
            Log.d("Mopub: initialized!");
        }
    }
    
    /**
     * Prefers the DFP factory and falls back to MoPub when DFP reports itself disabled.
     */
    private BannerFactory createBannerFactory() {
        BannerFactory factory = new DfpBannerFactory(this);
        if (!factory.isEnabled()) {
            factory = new MopubBannerFactory(this);
        }
        return factory;
    }
    
    private void initBanners() {
        mBannerFactory = createBannerFactory();
        for (Banner banner : mBannerFactory.getBanners()) {
            initBanner(banner);
        }
    }

    /**
     * Banner types without a holder view are logged and skipped. removeAllViews keeps a repeated
     * initAds from stacking two banners in one holder.
     */
    private void initBanner(Banner banner) {
        ViewGroup holder = getBannerHolder(banner);
        if (holder == null) {
            Log.d("No view id for this banner type!");
        }
        else {
            BannerView bannerView = mBannerFactory.createBannerView(banner);
            holder.removeAllViews();
            holder.addView(bannerView);
            bannerView.loadAd();
            
            mBanners.add(bannerView);
        }
    }
    
    /**
     * Media and remote keys get first chance; only keys not handled there reach the normal
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean eventDispatched = dispatchMediaKeyEvent(event);
        if (eventDispatched) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Acts only on non-up events, so a key is handled once, on the press. Keys are ignored while
     * the loading screen is shown. Volume keys count as handled only when the video helper says
     * so; otherwise they fall through to system volume.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }

        if (isLoadingScreen()) {
            return false;
        }
        
        boolean handled = false;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                getVideoHelper().togglePlayPause();
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                handled = getVideoHelper().adjustVolume(1);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                handled = getVideoHelper().adjustVolume(-1);
                break;
            
            // Fast forward seeks with true and rewind with false.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                getVideoHelper().seekNext(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                handled = true;
                break;
            // Zoom keys are always consumed, but toggle full screen only on large screens during
            // playback.
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                if (ScreenHelper.isLargeScreen() && getVideoHelper().isPlaying()) {
                    getVideoHelper().toggleFullscreen();
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                getChannelHelper().changeChannelByKeyboard(keyCode);
                handled = true;
                break;
            case KeyEvent.KEYCODE_GUIDE:
                getChannelHelper().showTvGuide();
                handled = true;
                break;
            case KeyEvent.KEYCODE_DVR:
                selectDrawerItem(R.id.drawer_item_recordings);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Returns early when no banners are attached, e.g. for subscribers.
     */
    public void setBannersVisible(boolean visible) {
        if (mBanners.isEmpty()) {
            return;
        }
        for (BannerView view : mBanners) {
            setBannerVisible(view, visible);
        }
    }
    
    /**
     * GONE rather than INVISIBLE, so the hidden banner also gives up its layout space.
     */
    private void setBannerVisible(BannerView view, boolean visible) {
        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Destroys each banner and then starts a fresh list, so later setBannersVisible calls find
     * nothing to touch.
     */
    private void destroyBanners() {
        if (mBanners.isEmpty()) {
            return;
        }
        Log.d("Destroy banners");
        for (BannerView view : mBanners) {
            destroyBanner(view);
        }
        mBanners = new ArrayList<BannerView>();
    }

    /**
     * Destroys the ad view first, then detaches it from its holder when it has a ViewGroup parent.
     */
    private void destroyBanner(BannerView view) {
        Log.d("Try to destroy banner: " + view);
        view.destroy();
        
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(view);
        }
        else {
            Log.d("Banner destroyed!");
        }
    }
    
    /**
     * Maps header, footer and channels-top banners to their holder views; any other type returns
     * null, so initBanner skips it.
     */
    private ViewGroup getBannerHolder(Banner banner) {
        int holderId = 0;
        Banner.BannerType type = banner.getType();
        if (type == Banner.BannerType.HEADER) {
            holderId = R.id.banner_header_holder;
        }
        else if (type == Banner.BannerType.FOOTER) {
            holderId = R.id.banner_footer_holder;
        }
        else if (type == Banner.BannerType.CHANNELS_TOP) {
            holderId = R.id.banner_channels_top_holder;
        }
        else {
            return null;
        }
        return (ViewGroup) findViewById(holderId);
    }

    /**
     * Created on first use and reused for the life of this activity instance.
     */
    public ChannelHelper getChannelHelper() {
        if (mChannelHelper == null) {
            mChannelHelper = new ChannelHelper();
        }
        return mChannelHelper;
    }
    
    public VideoHelper getVideoHelper() {
        if (mVideoHelper == null) {
            mVideoHelper = new VideoHelper();
        }
        return mVideoHelper;
    }

    /**
     * Registers the global layout listener for keyboard detection, fills in the loading version
     * text (with a DEV mark in debug builds) and finds the holders. updateLoadingState needs
     * mLoadingHolder and mActivityHolder to be found before it runs.
     */
    private void initView() {
        mRootView = findViewById(android.R.id.content).getRootView();
        mActivityRootView = findViewById(R.id.main_activity_root);
        if (mActivityRootView != null) {
            ViewTreeObserver viewTreeObserver = mActivityRootView.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(this);
            }
        }
        mActivityHolder = (LinearLayout) findViewById(R.id.activity_main_holder);
        mLoadingHolder = (RelativeLayout) findViewById(R.id.activity_main_loading);
        TextView version = (TextView) findViewById(R.id.activity_main_loading_version);
        if (version != null) {
            String versionText = CalveZoTV.getVersion();
            if (API.isAndroidDebug) {
                versionText += " (DEV)";
            }
            version.setText(getString(R.string.about_version) + " " + versionText);
        }
        initActionBarCompat();
        updateLoadingState();
        mVideoHolder = (LinearLayout) findViewById(R.id.video_holder);
        mVideoHolderSeparator = findViewById(R.id.video_holder_separator);

        setCopyrightText(R.id.activity_main_loading_copyright1);
        setCopyrightText(R.id.activity_main_video_copyright1);
    }
    
    /**
     * The action bar stays hidden and the drawer locked until updateLoadingState leaves the
     * loading screen.
     */
    private void initActionBarCompat() {
        hideActionBar();
        getSupportActionBar().setHomeButtonEnabled(true);
        lockDrawer(true);
    }

    /**
     * Adds share, seek and search items only when the drawer is closed; with the drawer open no
     * items are added and the share and search fields keep their previous values.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!isDrawerOpen()) {
            MenuInflater inflater = getMenuInflater();
            mShareMenu = new ShareMenu(inflater, menu);
            configureShareMenu();
            inflater.inflate(R.menu.menu_seek, menu);
            ((SeekMenu) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_seek))).setVideoHelper(getVideoHelper());
            inflater.inflate(R.menu.menu_search, menu);
            mSearchItem = menu.findItem(R.id.menu_item_search);
            if (mSearchItem != null) {
                configureSearch(mSearchItem);
            }
        }
        return true;
    }

    /**
     * Collapsing also fires the collapse listener in configureSearch, which clears the channel
     * filter.
     */
    private void endSearch() {
        if (mSearchItem != null) {
            MenuItemCompat.collapseActionView(mSearchItem);
        }
    }

    /**
     * Only removes focus, which closes the keyboard; the typed query and the filter stay as they
     * are.
     */
    private void hideSearchKeyboard() {
        if (mSearchItem != null) {
            if (MenuItemCompat.isActionViewExpanded(mSearchItem)) {
                SearchView sv = ((SearchView) MenuItemCompat.getActionView(mSearchItem));
                if (sv != null) {
                    sv.clearFocus();
                }
            }
        }
    }

    private final SearchView.OnQueryTextListener mOnSearchTextListener = new SearchView.OnQueryTextListener() {
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        public boolean onQueryTextChange(String newText) {
            String newFilter = !TextUtils.isEmpty(newText) ? newText : "";
            // Removes every character that is not a word character, digit or space, then trims,
            // e.g. "BBC-1! " becomes "BBC1".
            String query = newFilter.replaceAll("[^\\w\\d ]", "").trim();
            // Treat a query without word characters like an empty filter
            if (query.replaceAll("\\W", "").length() == 0) {
                query = "";
            }
            ChannelsAdapter mAdapter = getChannelHelper().getAdapter();
            if (mAdapter == null) {
                return true;
            }

            Log.d("SearchAction filter: " + query);
            // The query is passed to the adapter's Filter, which filters asynchronously; an empty
            // query shows every channel.
            mAdapter.getFilter().filter(query);

            return true;
        }
    };

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_live;
    }

    private void setCopyrightText(int textViewId) {
        TextView copyright = (TextView) findViewById(textViewId);
        if (copyright != null) {
            String appName = getString(R.string.app_name);
            copyright.setText(getString(R.string.main_loading_copyright1, Calendar.getInstance().get(Calendar.YEAR), appName));
        }
    }

    /**
     * Adds one of the two opposing flags and clears the other, so the window never carries both.
     * requestLayout makes the content view re-measure at its new size.
     */
    private void setWindowFullscreenMode(boolean toFullscreen) {
        if (toFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        View sv = findViewById(android.R.id.content);
        if (sv != null) {
            sv.requestLayout();
        }
    }
    
    /**
     * Does nothing if already in state 3. Otherwise it goes full screen in sensor landscape, hides
     * the list, action bar and banners, stretches the video holder over the whole area and locks
     * the drawer.
     */
    public void showPlayer() {
        if (getVideoHelper().getState() == 3) {
            return;
        }
        Log.d("MainActivity: showPlayer()");

        setWindowFullscreenMode(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Honeycomb.hideStatusBar(mRootView);
        getVideoHelper().setState(3);

        hideSearchKeyboard();
        hideActionBar();
        getChannelHelper().setChannelListVisibility(View.GONE);
        getVideoHelper().showPlayerInfo(false);
        mVideoHolderSeparator.setVisibility(View.GONE);
        mVideoHolder.setVisibility(View.VISIBLE);
        mVideoHolder.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setBannersVisible(false);
        lockDrawer(true);
    }

    /**
     * Acts only from state 3. Large screens keep their orientation and keep playing, while others
     * unlock orientation and suspend the video. Big screens return to state 2 and the rest to
     * state 1 before updateViewState sizes the holder.
     */
    public void hidePlayer() {
        if (getVideoHelper().getState() != 3) {
            return;
        }
        Log.d("MainActivity: hidePlayer()");

        setWindowFullscreenMode(false);
        getVideoHelper().hideAllControls();
        if (!ScreenHelper.isLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        Honeycomb.showStatusBar(mRootView);
        if (!ScreenHelper.isLargeScreen()) {
            getVideoHelper().suspend();
        }
        if (ScreenHelper.isBig()) {
            getVideoHelper().setState(2);
        } else {
            getVideoHelper().setState(1);
        }
        
        showActionBar();
        getChannelHelper().setChannelListVisibility(View.VISIBLE);
        updateViewState();
        setBannersVisible(true);
        lockDrawer(false);
    }

    public int getPlayAfterTvguide() {
        return mPlayAfterTvguide;
    }

    public void setPlayAfterTvguide(int playAfterTvguide) {
        this.mPlayAfterTvguide = playAfterTvguide;
    }

    public String getPlayDvr() {
        return mPlayDvr;
    }

    public int getPlayDvrId() {
        return mPlayDvrId;
    }

    public String getDvrTitle() {
        return mDvrTitle;
    }

    /**
     * Stores all four recording fields together; passing zero and empty strings clears them.
     */
    public void setPlayDvr(int dvrId, String dvrTitle, String dvrPlayId, String dvrImage) {
        this.mPlayDvrId = dvrId;
        this.mDvrTitle = dvrTitle;
        this.mPlayDvr = dvrPlayId;
        this.mDvrImage = dvrImage;
    }

    /**
     * State 3 is kept as is, so a rotation during full-screen play does not leave the player.
     * Otherwise big screens get state 2 and others state 1. Called from init, onStart and
     * onConfigurationChanged.
     */
    private void loadConfigurationState() {
        if (getVideoHelper().getState() == 3) {
            return;
        }
        if (ScreenHelper.isBig()) {
            getVideoHelper().setState(2);
        }
        else {
            getVideoHelper().setState(1);
        }
        updateViewState();
    }

    /**
     * Each branch runs only when the target view is still hidden, so repeated calls do not re-lock
     * the drawer or reopen it. The drawer opens on its own after loading until the user has
     * learned it.
     */
    public void updateLoadingState() {
        if (isShowLoadingScreen() && mLoadingHolder.getVisibility() == View.GONE) {
            hideActionBar();
            mActivityHolder.setVisibility(View.GONE);
            mLoadingHolder.setVisibility(View.VISIBLE);
            lockDrawer(true);
        }
        if (!isShowLoadingScreen() && mActivityHolder.getVisibility() == View.GONE) {
            showActionBar();
            mLoadingHolder.setVisibility(View.GONE);
            mActivityHolder.setVisibility(View.VISIBLE);
            lockDrawer(false);
            if (!PrefUtils.isDrawerLearned(this)) {
                openDrawer();
            }
        }
    }

    /**
     * Null-safe, so it is false if called before initView has found the loading holder.
     */
    public boolean isLoadingScreen() {
        return mLoadingHolder != null && mLoadingHolder.getVisibility() == View.VISIBLE;
    }

    /**
     * State 2 gives the video holder a 0.7 weight with zero width beside the list and shows the
     * separator; state 1 hides the holder. State 3 keeps the layout set by showPlayer, with only
     * the separator hidden.
     */
    private void updateViewState() {
        int viewState = getVideoHelper().getState();
        getVideoHelper().hideAllControls();
        mVideoHolderSeparator.setVisibility(View.GONE);
        if (viewState == 2) {
            mVideoHolder.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
            mVideoHolder.setVisibility(View.VISIBLE);
            mVideoHolderSeparator.setVisibility(View.VISIBLE);
        }
        if (viewState == 1) {
            mVideoHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Read before endSearch collapses the view, so a Back press that only closes search
            // does not also open the exit dialog.
            boolean hasSearch = mSearchItem != null && MenuItemCompat.isActionViewExpanded(mSearchItem);
            endSearch();
            if (getVideoHelper().getState() == 3) {
                hidePlayer();
                if (!ScreenHelper.isLargeScreen()) {
                    getVideoHelper().getAdsHelper().hide();
                }
            } 
            else {
                if (!hasSearch) {
                    getChannelHelper().showExitDialog();
                }
            }
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The search key toggles the search field only outside state 3 and after loading, and only
     * once the menu has created the search item.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isLoadingScreen()) {
            return super.onKeyUp(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH && mSearchItem != null && getVideoHelper().getState() != 3) {
            Log.d("MainActivity: key down search");
            if (MenuItemCompat.isActionViewExpanded(mSearchItem)) {
                MenuItemCompat.collapseActionView(mSearchItem);
            } else {
                MenuItemCompat.expandActionView(mSearchItem);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hands the running async task to the re-created activity across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
        return getAsyncTaskManager().retainTask();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadConfigurationState();
    }

    /**
     * Re-attaches the listeners removed in onStop, starts the location poller and checks Wi-Fi.
     * After 500 ms it runs any pending open action, or else lets the video helper resume its
     * start-up. The channel list is reloaded when the login state changed while the screen was
     * away.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity: onStart()");
        loadConfigurationState();
        // Another live screen's onDestroy (one a widget or link opened over this) stopped the listener.
        mLastWatchedMediaInfoListener.start();
        if (mWifiReceiver != null) {
            mWifiReceiver.setWifiListener(mWifiListener);
        }
        Log.d("Start location checker...");
        LocationReceiver.setListener(mLocationListener);
        LocationReceiver.startLocationPoller(getContext());

        checkWifi();
        if (isGoogleTrackerActive()) {
            Log.d("GoogleTracker track start");
            EasyTracker.getTracker().trackActivityStart(this);
        }
        
        getAsyncHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!checkOpenAction()) {
                    getVideoHelper().activityOnStart();
                }
            }
        }, 500);

        // reload the channel list if the authorization changed
        if (getChannelHelper().isNeedReloadChannelByAuthorizationChanged()) {
            updateChannelsByLogin();
        }
    }

    /**
     * Re-registers the Wi-Fi and location listeners that onPause removed, since onResume can
     * follow onPause without onStart.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GooglePlayServices.showFixDialogIfUnavailable(this);
        Log.d("MainActivity: onResume()");
        if (mWifiReceiver != null) {
            mWifiReceiver.setWifiListener(mWifiListener);
        }
        LocationReceiver.setListener(mLocationListener);
    }

    /**
     * Detaches both listeners so that no dialog or reload fires while the screen is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity: onPause()");
        getVideoHelper().activityOnPause();
        if (mWifiReceiver != null) {
            mWifiReceiver.removeWifiListener(mWifiListener);
        }
        LocationReceiver.setListener(null);
    }

    /**
     * Detaches listeners and stops video work before super.onStop; the tracker stop is reported
     * afterwards.
     */
    @Override
    protected void onStop() {
        Log.d("MainActivity: onStop()");
        if (mWifiReceiver != null) {
            mWifiReceiver.removeWifiListener(mWifiListener);
        }
        LocationReceiver.setListener(null);
        getVideoHelper().activityOnStop();
        endSearch();
        super.onStop();
        if (isGoogleTrackerActive()) {
            Log.d("GoogleTracker track stop");
            EasyTracker.getTracker().trackActivityStop(this);
        }
    }

    /**
     * Tears down video, the output device connection and banners before super.onDestroy;
     * exceptions from banner teardown are only logged.
     */
    @Override
    protected void onDestroy() {
        Log.d("MainActivity: onDestroy()");
        getVideoHelper().activityOnDestroy();
        OutputDeviceManager.getInstance().disconnect();

        try {
            destroyBanners();
        }
        catch (Exception e) {
            Log.d("YumeDeInit: " + e.getMessage());
        }

        if (mLastWatchedMediaInfoListener != null) {
            mLastWatchedMediaInfoListener.stop();
        }

        super.onDestroy();
    }

    /**
     * Makes the progress dialog cancelable again, then handles the task on the Handler 10 ms later
     * instead of inside this callback.
     */
    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        setAsyncDialogCancelable(true);
        if (task == null) {
            Log.d("Main onTaskComplete: null");
        } else {
            Log.d("MainActivity: onTaskComplete => " + task.getCommandName());
            getAsyncHandler().postDelayed(new TaskReader(task), 10);
        }
    }

    /**
     * Example: last difference 0, new difference 820 gives a change of 820, above 150, so the
     * keyboard counts as shown. Going back from 820 to 0 counts as hidden. A move from 820 to 860
     * changes by only 40, so it is stored without firing.
     */
    @Override
    public void onGlobalLayout() {
        if (mRootView == null || mActivityRootView == null) {
            return;
        }
        int heightDiff = mRootView.getHeight() - mActivityRootView.getHeight();
        int deltaDiff = Math.abs(mLastKeyboardHeight - heightDiff);
        boolean keyboardChanged = false;
        if (mLastKeyboardHeight == heightDiff || deltaDiff <= SYSTEM_KEYBOARD_HEIGHT) {
            // no need to change anything
        }
        else {
            keyboardChanged = true;
        }
        mLastKeyboardHeight = heightDiff;
        if (keyboardChanged) {
            onKeyboardVisibilityChanged(heightDiff > SYSTEM_KEYBOARD_HEIGHT);
        }
    }
    
    /**
     * Ignored in state 3, where showPlayer has already hidden the banners and they must stay
     * hidden.
     */
    private void onKeyboardVisibilityChanged(boolean visible) {
        if (getVideoHelper().getState() == 3) {
            return;
        }
        setBannersVisible(!visible);
    }

    public String getDvrImage() {
        return mDvrImage;
    }

    /**
     * Posts a single retry after 1,800,000 ms, which is 30 minutes; tryRefreshChannelList re-posts
     * it only when the refresh must wait.
     */
    public void setRefreshChannelListInterval() {
        getAsyncHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tryRefreshChannelList();
            }
        }, 1800000L);
    }

    /**
     * Postpones by another interval while the list is unloaded, video plays, or the task manager
     * is disabled or busy. Once an init request is sent, this method schedules nothing further.
     */
    public void tryRefreshChannelList() {
        if (!getChannelHelper().isChannelListLoaded()) {
            setRefreshChannelListInterval();
            return;
        }
        if (getVideoHelper().isPlaying()) {
            setRefreshChannelListInterval();
            return;
        }
        AsyncTaskManager taskManager = getAsyncTaskManager();
        if (!taskManager.isEnabled() || taskManager.isWorking()) {
            setRefreshChannelListInterval();
            return;
        }

        getChannelHelper().sendInitRequest();
    }

    /**
     * Both result fields are reset on every result, so a value left by an earlier screen never
     * carries over. Only the request code that matches reads its own extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // reset result from each activities than changin channel
        mRedirectToFreeChannel = 0;
        setPlayAfterTvguide(0);
        
        if (requestCode == ACTIVITY_REQUEST_TVGUIDE) {
            if (resultCode == ACTIVITY_RESULT_OK && data != null) {
                int channelId = data.getIntExtra("channel", 0);
                if (channelId > 0) {
                    setPlayAfterTvguide(channelId);
                }
                // A TV guide opened by an open action sends the whole task to the background when
                // it returns with this flag.
                if (data.getBooleanExtra("open_action", false)) {
                    moveTaskToBack(true);
                }
            }
        }
        
        //after login
        if (requestCode == MainActivity.ACTIVITY_REQUEST_LOGIN){
             if (resultCode == ACTIVITY_RESULT_OK && data != null) {
                 if (data.getBooleanExtra("logged", false)
                         && data.getIntExtra("redirectToFreeChannel", 0) >0){
                    // Stored only when the login succeeded and the free-channel id is positive.
                    mRedirectToFreeChannel = data.getIntExtra("redirectToFreeChannel", 0);
                     
             }
            }
        }

        if (requestCode == Ad.REQUEST_CODE_ACTIVITY_COMPLETED) {
            int channelId = getVideoHelper().getAdsHelper().getChannel();
            if (channelId>0){
                // Channel info for the ad's channel is requested 1.5 seconds after the ad activity
                // completes.
                mAsyncHandler.postDelayed(new ChannelInfoRunnable(channelId), 1500);
            }
        }
    }

    /**
     * Stops playback and disables play-after-pause, then sends a fresh init request after one
     * second.
     */
    private void updateChannelsByLogin() {
        getVideoHelper().setPlayAfterPause(false);
        if (getVideoHelper().isPlaying()) {
            getVideoHelper().stop();
        }
        
        getAsyncHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getChannelHelper().sendInitRequest();
            }
        }, 1000);
    }
    
    @Override
    protected void onUserLogout() {
        super.onUserLogout();
        getVideoHelper().stop();
    }

    /**
     * Reloads the channel list once logout has finished, passing false to sendInitRequest.
     */
    @Override
    protected void onUserLogoutComplete() {
        super.onUserLogoutComplete();
        getChannelHelper().sendInitRequest(false);
    }

    public int getRedirectToFreeChannel() {
        return mRedirectToFreeChannel;
    }

    /**
     * Fake channels are handled and stop here; without Wi-Fi the dialog is shown and nothing
     * plays. Small screens open the full player before the stream starts.
     */
    public void playChannel(int channelId) {
        Log.d("MainActivity: playChannel => " + channelId);
        if (fakeChannelHandled(channelId)) {
            return;
        }
        if (!checkWifi()) {
            return;
        }
        hideSearchKeyboard();
        if (!ScreenHelper.isBig()) {
            showPlayer();
        }
        getChannelHelper().setChannelSelectionDelay(channelId);
        googleSendShowChannel(channelId);
        getVideoHelper().start(channelId);
    }
    
    /**
     * Returns false for unknown or real channels. A fake channel stops playback and ads, shows the
     * player info, then opens either the on-demand section or the channel URL in another app.
     */
    private boolean fakeChannelHandled(int mChannelId) {
        Channel ch = CalveZoTV.getChannel(mChannelId);
        if (ch == null || !ch.isFake()) {
            return false;
        }
        
        getVideoHelper().stop();
        getVideoHelper().resetWatchTimeoutTimer();
        getVideoHelper().getAdsHelper().hide();
        getVideoHelper().showPlayerInfo(true);
        
        boolean vodEnabled = getResources().getBoolean(R.bool.vod_enabled);
        if ((mChannelId == CHANNEL_VOD_ID) && (vodEnabled)){
            selectDrawerItem(R.id.drawer_item_demand);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ch.getUrl()));
            startActivity(intent);
        }
        return true;
    }

    /**
     * The tracking event uses the stored recording id, not the argument, so setPlayDvr must have
     * run first for the event to match this stream.
     */
    public void playChannel(String playDvr) {
        Log.d("MainActivity: playChannel => " + playDvr);
        if (!checkWifi()) {
            return;
        }
        endSearch();
        if (!ScreenHelper.isBig()) {
            showPlayer();
        }
        googleSendShowDvr(getPlayDvrId());
        getVideoHelper().start(playDvr);
    }

    public void showTvGuide(int channelId) {
        showTvGuide(channelId, false);
    }

    /**
     * The guide's result arrives in onActivityResult under ACTIVITY_REQUEST_TVGUIDE; the
     * open_action flag is returned to tell the guide it was opened by a launch action.
     */
    public void showTvGuide(int channelId, boolean isOpenAction) {
        Intent tvGuideIntent = new Intent(getContext(), TvGuideActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("channel_id", channelId);
        if (isOpenAction) {
            extras.putBoolean("open_action", true);
        }
        tvGuideIntent.putExtras(extras);
        startActivityForResult(tvGuideIntent, ACTIVITY_REQUEST_TVGUIDE);
    }

    public void showVod(Channel channel) {
        String vodUrl =  channel.getVodUrl();
         AndroidUtils.openLink(getContext(), vodUrl);
    }
    
    /**
     * Reports connected until the channel list is loaded or when no receiver exists; after that, a
     * lost connection opens the Wi-Fi dialog and returns false.
     */
    private boolean checkWifi() {
        boolean connected = true;
        if (getChannelHelper().isChannelListLoaded() && mWifiReceiver != null) {
            connected = mWifiReceiver.getStatus();
            if (!connected) {
                showWifiDialog();
            }
        }
        return connected;
    }

    /**
     * Reloads channel data and resumes playback only if it was playing when the dialog opened and
     * the video state is 2 or 3.
     */
    private void resumeAfterWifiError() {
        getChannelHelper().loadChannelsData();
        if (mPlayAfterWifi && (getVideoHelper().getState() == 3 || getVideoHelper().getState() == 2)) {
            getVideoHelper().resume();
        }
    }

    /**
     * Records whether video was playing, stops it and clears player state if it was idle. Any
     * older dialog is closed first. OK turns the Wi-Fi checker off and resumes; Cancel closes the
     * activity. Back cannot dismiss the dialog.
     */
    public void showWifiDialog() {
        Log.d("MainActivity: showWifiDialog()");
        mPlayAfterWifi = getVideoHelper().isPlaying();
        getVideoHelper().stop();
        if (!mPlayAfterWifi) {
            getVideoHelper().clearPlayerState();
        }
        if (mWifiDialog != null) {
            mWifiDialog.dismiss();
        }
        try {
            mWifiDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.wifi_notconnected_title)
                    .setMessage(R.string.wifi_notconnected_message)
                    .setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            WifiStateReceiver.setCheckerEnabled(false);
                            resumeAfterWifiError();
                        }
                    })
                    .setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        catch (Exception e) {
            Log.d("showWifiDialog(): " + e.getMessage());
        }
    }

    /**
     * Both the API setting and the tracker itself must be enabled.
     */
    public static boolean isGoogleTrackerActive() {
        return API.getInstance().isGoogleTrackerEnabled() && EasyTracker.getTracker().isEnabled();
    }
    
    /**
     * Sends an event labelled with title and id, e.g. "News (12)" for channel 12, using the id as
     * value. Channels without an id above 0 or without a title are not sent.
     */
    public static void googleSendShowChannel(int channelId) {
        Channel channel = CalveZoTV.getChannel(channelId);
        if (channel != null && channel.getId() > 0) {
            String name  = channel.getTitle();
            if (name != null && name.length() > 0) {
                try {
                     EasyTracker.getTracker().trackEvent("Channels", "Clicked", name + " (" + channelId + ")", channelId);
                }
                catch (Exception e) {
                    Log.d("googleSendShowChannel: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Uses the recording id as action, label suffix and value; tracker errors are only logged.
     */
    public static void googleSendShowDvr(int dvrId) {
        try {
            EasyTracker.getTracker().trackEvent("Show dvr", Integer.toString(dvrId), "Dvr: " + dvrId, dvrId);
        }
        catch (Exception e) {
            Log.d("googleSendShowDvr: " + e.getMessage());
        }
    }

    /**
     * Group header rows get no menu. For channel rows the TV guide item is hidden when the channel
     * has no guide, and left as inflated when the channel cannot be found.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        long packedPos = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
        int type = ExpandableListView.getPackedPositionType(packedPos);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            return;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channels_context_menu, menu);

        // check has channel tvguide
        MenuItem tvGuideItem = menu.findItem(R.id.menu_context_channels_tvguide);
        if (tvGuideItem != null) {
            Channel channel = getContextMenuChannel((ExpandableListView.ExpandableListContextMenuInfo) tvGuideItem.getMenuInfo());
            if (channel != null){
                tvGuideItem.setVisible(channel.isHasTvGuide());
            }
        }
    }

    /**
     * Play and TV guide items act on the channel under the long-pressed row; other items, or a row
     * with no channel, return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Channel channel = getContextMenuChannel((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());
        if (channel == null) {
            Log.d("ContextInfo cant get channel object");
            return false;
        }
        
        if (itemId == R.id.menu_context_channels_play) {
            playChannel(channel.getId());
            return true;
        }
        else if (itemId == R.id.menu_context_channels_tvguide) {
            showTvGuide(channel.getId());
            return true;
        }
        return false;
    }

    /**
     * Resolves a context-menu position to a channel. It returns null for a missing info object,
     * non-child rows, negative positions, a missing adapter or any adapter error.
     */
    private Channel getContextMenuChannel(ExpandableListView.ExpandableListContextMenuInfo menuInfo) {
        if (menuInfo == null) {
            Log.d("ContextInfo is null");
            return null;
        }
        long packedPos = menuInfo.packedPosition;
        int type = ExpandableListView.getPackedPositionType(packedPos);
        if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            Log.d("ContextInfo position type is not child");
            return null;
        }
        int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        int childPos = ExpandableListView.getPackedPositionChild(packedPos);
        if (groupPos < 0 || childPos < 0) {
            Log.d("ContextInfo cant get group or child position");
            return null;
        }
        try {
            ChannelsAdapter adapter = getChannelHelper().getAdapter();
            if (adapter == null) {
                Log.d("ContextInfo cant get channels adapter");
                return null;
            }
            return adapter.getChild(groupPos, childPos);
        }
        catch (Exception e) {
            Log.d("ContextInfo error: " + e.getMessage());
        }
        return null;
    }
}
