/*
 * Loads the channel list for the main screen and runs the steps that follow a completed load. The
 * constructor queues init() on the list view. init() either shows the activity's Wi-Fi dialog or
 * calls loadChannelsData, which reuses the static adapter while the API is available and otherwise
 * queues an init task through the activity's async task manager. onInit reads the task result, and
 * loadChannelList builds group and channel lists into a new adapter. setChannelList attaches that
 * adapter and calls afterLoadInit. Static fields keep the adapter, recorded login state and retry
 * count across helper instances, and resetAdapter clears two of them.
 */
package com.calvezo.app.activity.helper;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChannelHelper {

	/**
	 * Login state recorded after a successful init. Null means no init has finished since start or
	 * since resetAdapter, which makes isNeedReloadChannelByAuthorizationChanged return false.
	 */
	private static Boolean mUserLoggedIn = null;
	/**
	 * Static, so a newly built helper can reuse the list built earlier instead of sending another
	 * request.
	 */
	private static ChannelsAdapter mListAdapter = null;
	/**
	 * Counts consecutive failures to queue the init task. It is reset to 0 once a task is queued,
	 * or when retrying gives up.
	 */
	private static int mInitRunErrorCount = 0;
	/**
	 * Set to false after the first completed load and never set back in this class, so the default
	 * channel autoplays at most once.
	 */
	private static boolean mPlayDefaultChannelOnLoad = true;
	private MainActivity mActivity;
	private Context mContext;
	private RelativeLayout mListLayout;
	private ExpandableListView mListView;

	/**
	 * Per instance: it stops repeated loads and keeps sendInitRequest from showing the loading
	 * screen or retrying once a list is shown.
	 */
	private boolean mChannelListLoaded = false;

	/**
	 * Posted by afterLoadInit, and reads the redirect id when it runs rather than when it is
	 * posted.
	 */
	private Runnable mPlayFreeChannel = new Runnable() {
		@Override
		public void run() {
			mActivity.playChannel(mActivity.getRedirectToFreeChannel());
		}
	};

	public ChannelsAdapter getAdapter() {
		return mListAdapter;
	}

	/**
	 * Occurs when the dialog havn't retrieved channel list was canceled
	 */
	private DialogInterface.OnCancelListener mLoadingDialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// Ask the user whether to exit
			showExitDialog();
		}
	};

	/**
	 * Takes its views from the single MainActivity instance, so that activity's layout must
	 * already be set. If the list view is missing, no loading starts.
	 */
	public ChannelHelper() {
		Log.d("Construct: ChannelHelper()");
		mActivity = MainActivity.getInstance();
		mContext = mActivity.getContext();
		mListLayout = (RelativeLayout) mActivity
				.findViewById(R.id.channels_list_layout);
		mListView = (ExpandableListView) mActivity
				.findViewById(R.id.channels_list);
		if (mListView != null) {
			ImageLoader loader = ImageLoaderUtils.getInstance(mContext);
			// Pauses image loading only during flings, not during normal scrolling.
			mListView.setOnScrollListener(new PauseOnScrollListener(loader,
					false, true));
			// Defers init until after the constructor returns, through the list view's message
			// queue.
			mListView.post(new Runnable() {

				@Override
				public void run() {
					init();
				}
			});
		}
	}

	/**
	 * With no Wi-Fi receiver, loading goes ahead unchecked. When the receiver reports false, only
	 * the Wi-Fi dialog is shown and nothing is loaded here.
	 */
	private void init() {
		CalveZoTV app = CalveZoTV.getInstance();
		WifiStateReceiver wr = app.getWifiStateReceiver();
		if (wr != null) {
			if (wr.getStatus()) {
				loadChannelsData();
			} else {
				mActivity.showWifiDialog();
			}
		} else {
			loadChannelsData();
		}
		Log.d("ChannelHelper(): after init");
	}

	/**
	 * Start channel load process and fill channel list when data retrieved
	 */
	public void loadChannelsData() {
		// Does nothing once this instance has shown a list. The cached static adapter is reused
		// only while the API is still available.
		if (!mChannelListLoaded) {
			if (API.isAvailable() && mListAdapter != null) {
				setChannelList();
			} else {
				// otherwise send async initialize request to API server
				sendInitRequest();
			}
		}
	}

	/**
	 * Make channel list visible/hide
	 * 
	 * @param visibility
	 *            param which RelativeLayout.setVisibility() accepts: VISIBLE,
	 *            INVISIBLE, GONE
	 */
	public void setChannelListVisibility(int visibility) {
		if (mListLayout != null) {
			mListLayout.setVisibility(visibility);
		}
	}

	/**
	 * A reused adapter gets its filter reset, which opens the groups as the settings say.
	 */
	private void setChannelList() {
		// Passes false, so the reused adapter keeps its group expansion and only has its filter
		// cleared.
		setChannelList(false);
	}

	/**
	 * Set channel list visible when data is retrieved successfully
	 * @param listRefreshBySetting true to expand groups according to the
	 * settings, false to reset the list filter
	 */
	private void setChannelList(boolean listRefreshBySetting) {
		if (mListAdapter == null) {
			showErrorDialog();
		} else {
			// The adapter and list view get references to each other, and the context menu is
			// registered again on each attach.
			mListAdapter.setListView(mListView);
			mListView.setAdapter(mListAdapter);
			mActivity.registerForContextMenu(mListView);
			// True comes from a fresh build, which expands all groups when the setting asks for
			// it. False clears the filter with an empty string, so every channel shows.
			if (listRefreshBySetting) {
				// expand group if required
				// we can not show actual groups list without api
				if (API.isAvailable()) {
					if (API.getInstance().getSetting().isExpandGroups()) {
						mListAdapter.expandAll();
					}
				}
			} else {
				// reset the filter
				mListAdapter.getFilter().filter("");
			}
			if (mActivity.getVideoHelper() != null) {
				mActivity.getVideoHelper().showPlayerInfo(true);
			}
			// Set before the post-load steps, so later loadChannelsData calls on this instance
			// return at once.
			mChannelListLoaded = true;
			afterLoadInit();
		}
	}

	private void afterLoadInit() {
		Log.d("ChannelHelper: afterLoadInit");

		mActivity.initShareButton();
		mActivity.initGoogleTracker();
		mActivity.initAds();

		try {
			Log.d("Detect screen size...");
			// Any exception while lowering quality on low-screen devices is logged, and the
			// remaining steps still run.
			if (ScreenHelper.isLowScreenDevice()) {
				Log.d("Screen size detected as low!");
				API.getInstance().getSetting().setCurrentQuality(false);
			}
		} catch (Exception e) {
			Log.d("SetLowQuality: " + e.getMessage());
		}

		try {
			// Releases the wait lock taken in sendInitRequest.
			mActivity.setScreenWaitLock(false);
		} catch (Exception e) {
			Log.d("WakeLock release: " + e.getMessage());
		}

		// Autoplay and the free-channel redirect run only when the activity reports the load
		// completed.
		if (mActivity.onLoadCompleted()) {
			VideoHelper mVideoHelper = mActivity.getVideoHelper();
			// Autoplay needs all of these: a first load, a big screen, a video helper whose state
			// is not 3 and that has no played URL, a non-debug build, a positive channel setting,
			// and both list and adapter present.
			if (mPlayDefaultChannelOnLoad && ScreenHelper.isBig()
					&& mVideoHelper != null && !API.isAndroidDebug &&
					mVideoHelper.getState() != 3 &&
					mVideoHelper.getPlayedUrl() == null &&
					API.getInstance().getSetting().getChannelPlay() > 0 &&
					mListView != null && mListAdapter != null) {
				// play the default channel after a short delay
				mListView.postDelayed(new Runnable() {

					@Override
					public void run() {
					Log.d("ChannelHelper: show default channel");
					// The channel setting is read again when the runnable runs, 100 ms after
					// posting.
					int channelPlay = API.getInstance().getSetting().getChannelPlay();
					Toast mesage = Toast.makeText(mContext, //
							mContext.getString(R.string.activity_main_play_default_channel),
							Toast.LENGTH_SHORT);
					mesage.show();
					mListAdapter.selectChannelAndPlay(channelPlay);
					}
				}, 100);
			}
			// Cleared even when the autoplay conditions failed, so no later load autoplays.
			mPlayDefaultChannelOnLoad = false;

			// A positive redirect id posts mPlayFreeChannel after 100 ms.
			if (mActivity.getRedirectToFreeChannel() > 0 && mListView != null) {
				mListView.postDelayed(mPlayFreeChannel, 100);
			}
		}
	}

	public boolean isChannelListLoaded() {
		return mChannelListLoaded;
	}

	/**
	 * Compares the recorded login state with the current one. For example, recorded false and now
	 * logged in gives true.
	 */
	public boolean isNeedReloadChannelByAuthorizationChanged() {
		return mUserLoggedIn != null
			&& mUserLoggedIn != API.getInstance().isLoggedIn();
	}

	/**
	 * Initialize send async initialize request to API server
	 */
	public void sendInitRequest() {
		// use contex as default
		sendInitRequest(true);
	}

	/**
	 * @param useContext whether the init command is created with the context
	 */
	public void sendInitRequest(boolean useContext) {
		Log.d("ChannelHelper: sendInitRequest " + useContext);
		try {
			// The wait lock stays held until afterLoadInit releases it. A failure here is only
			// logged.
			mActivity.setScreenWaitLock(true);
		} catch (Exception e) {
			Log.d("WakeLock acquire: " + e.getMessage());
		}

		Task task;
		if (useContext) {
			// True hands mContext to the command. The error dialog's retry button passes false
			// instead.
			task = new Task(new InitCommand(mContext));
		} else {
			task = new Task(new InitCommand());
		}
		// The loading screen appears only before the first list. Later requests leave the shown
		// list in place.
		if (!mChannelListLoaded) {
			showLoadingScreen();
		}
		task.setMessage(mContext.getString(R.string.loading_channel_list));
		// Cancelling the async dialog opens the exit dialog through mLoadingDialogCancelListener.
		mActivity.setAsyncDialogCancelable(true);
		mActivity.setAsyncDialogOnCancelListener(mLoadingDialogCancelListener);
		// run request
		boolean isTaskRun = mActivity.getAsyncTaskManager().setupTask(task);
		// setupTask returns false when the task was not started. A started task clears the failure
		// count.
		if (isTaskRun) {
			mInitRunErrorCount = 0;
		}
		// if task was not run then retry, or finish after too many failures
		if (!mChannelListLoaded && !isTaskRun) {
			// Retries happen only before a list is loaded, 5 s apart, always with the context. The
			// count goes 0→1, 1→2, 2→3 as each retry is posted. A failure at count 3 finishes the
			// activity and resets the count.
			if (mInitRunErrorCount < 3) {
				mInitRunErrorCount++;
				mActivity.getAsyncHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Log.d("Retry init request: " + mInitRunErrorCount);
						sendInitRequest(true);
					}
				}, 5000);
			} else {
				Log.d("Finish activity after retry init requests!");
				mInitRunErrorCount = 0;
				// The toast uses the application context after a 2.5 s delay, because the activity
				// is finishing. Any error while showing it is only logged.
				mActivity.finish();
				mActivity.getAsyncHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Log.d("Show finish report!");
						try {
							CalveZoTV application = CalveZoTV.getInstance();
							Context context = application
									.getApplicationContext();
							if (context != null) {
								Toast.makeText(
										context,
										context.getString(R.string.api_error_init_message_closed)
										, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Log.d("Show finish report: " + e.getMessage());
						}
					}
				}, 2500);
			}
		}
	}

	/**
	 * Posted so the selection runs after pending list view work. delaySelect ignores ids of 0 or
	 * below.
	 */
	public void setChannelSelectionDelay(int channel) {
		if (mListView != null) {
			mListView.post(new delaySelect(channel));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	/**
	 * Change channel selection by phisical keyboard
	 * @param key key code of the pressed key
	 */
	public void changeChannelByKeyboard(int key) {
		// Media-next, page-down and, from Honeycomb on, channel-down pass true. Any other key code
		// passes false.
		if (mListAdapter != null) {
			mListAdapter.changeChannel(key == KeyEvent.KEYCODE_MEDIA_NEXT
					|| key == KeyEvent.KEYCODE_PAGE_DOWN
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					 && key == KeyEvent.KEYCODE_CHANNEL_DOWN));
		}
	}

	public void showTvGuide() {
		if (mListAdapter != null) {
			// Shows the not-ready toast when the adapter reports it could not open the guide.
			if (!mListAdapter.showTvGuide()) {
				Toast.makeText(mActivity,
						mActivity.getString(R.string.videoplayer_not_ready),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * After this, a new helper sends an init request instead of reusing a list. Reload checks
	 * return false until the next successful init.
	 */
	public static void resetAdapter() {
		mListAdapter = null;
		mUserLoggedIn = null;
	}

	// delay action
	private class delaySelect implements Runnable {
		private int mSelectChannel = 0;

		public delaySelect(int selectChannel) {
			mSelectChannel = selectChannel;
		}

		@Override
		public void run() {
			// Ids of zero or below select nothing.
			if (mSelectChannel > 0) {
				setSelectedChannel(mSelectChannel);
			}
		}
	}

	/**
	 * Select channel in adapter
	 * @param channelID
	 */
	private void setSelectedChannel(int channelID) {
		ChannelsAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.selectChannel(channelID);
		}
	}

	/**
	 * Show loading screen like during loading channel list process
	 */
	public void showLoadingScreen() {
		// The flag is set only around updateLoadingState so the activity draws the loading screen.
		// Then the task manager is told to hide its progress dialog.
		mActivity.setShowLoadingScreen(true);
		mActivity.updateLoadingState();
		mActivity.setShowLoadingScreen(false);
		mActivity.getAsyncTaskManager().setDialogHidden(true);
	}

	/**
	 * Build the channel list from the retrieved data
	 */
	public void initData(Map<String, Object> data) {
		loadChannelList(data);
	}

	/**
	 * Load groups and channel list from init request and build channel list
	 * @param data
	 */
	@SuppressWarnings("unchecked")
	public void loadChannelList(Map<String, Object> data) {
		// Expects "groups" as a Vector of Group and "channels" as a Hashtable keyed by channel
		// number. A value of another class fails the cast.
		Vector<Group> groups = (Vector<Group>) data.get("groups");
		Hashtable<Integer, Channel> allChannels =
			(Hashtable<Integer, Channel>) data.get("channels");

		if (groups != null && allChannels != null) {
			CalveZoTV.getInstance().setChannels(allChannels);
			List<Group> dataTitles = new ArrayList<Group>();
			List<List<Channel>> dataChildren = new ArrayList<List<Channel>>();
			Group featuredGroup = API.getInstance().getFeaturedGroup();
			if (featuredGroup != null) {
				// The featured group is inserted into the received vector itself, so it becomes
				// the first title.
				groups.add(0, featuredGroup);
			}
			for (Group group : groups) {
				dataTitles.add(group);
				Vector<String> groupChannels = group.getChannels();
				List<Channel> channelsInGroup = new ArrayList<Channel>();
				for (String channelNumber : groupChannels) {
					// Group entries are number strings, and a non-numeric one throws. Numbers
					// missing from the table are skipped: a group ["5","9"] with only 5 known
					// yields one child.
					int number = Integer.parseInt(channelNumber);
					if (allChannels.containsKey(number)) {
						channelsInGroup.add(allChannels.get(number));
					}
				}
				// dataChildren stays index-aligned with dataTitles, even for a group left empty.
				dataChildren.add(channelsInGroup);
			}

			// Replaces the static adapter, and the true argument then applies the expand-groups
			// setting.
			mListAdapter = new ChannelsAdapter(mContext, dataTitles,
					dataChildren);

			setChannelList(true);
		} else {
			// If either key is missing, the retry/close dialog is shown.
			showErrorDialog();
		}
	}

	/**
	 * Process retrieve data for get groups and channel list
	 */
	public void onInit(Task task) {
		// A cancelled task shows the cancel message. Otherwise its result is read.
		if (task.isCancelled()) {
			Log.d("Init canceled!");
			showErrorDialog(mContext
					.getString(R.string.api_error_init_message_cancelled));
		} else {
			CalveZoTV.getInstance().setSubscriptions(null);
			Object result = null;
			try {
				// Any exception from get shows the default error and ends processing.
				result = task.get();
			} catch (Exception e) {
				Log.d("onInit: " + e.getMessage());
				showErrorDialog();
				return;
			}

			// Only a non-null Map builds the list, starts the refresh interval and records the
			// login state. Anything else falls through to the default error.
			if (result != null) {
				if (result instanceof Map<?, ?>) {
					mActivity.updateLoadingState();
					@SuppressWarnings("unchecked")
					Map<String, Object> data = (Map<String, Object>) result;
					initData(data);
					// start refresh timer
					mActivity.setRefreshChannelListInterval();
					// record credential for case if login changed
					mUserLoggedIn = API.getInstance().isLoggedIn();
					return;
				}
			}
			showErrorDialog();
		}
	}

	/**
	 * Show error dialog default text
	 */
	public void showErrorDialog() {
		showErrorDialog(null);
	}

	/**
	 * Show error dialog
	 */
	public void showErrorDialog(String message) {
		Log.d("ChannelHelper: showErrorDialog()");
		// A null or empty message falls back to the default init error text.
		if (message == null || message.length() <= 0) {
			message = mContext.getString(R.string.api_error_init_message);
		}
		try {
			// The dialog cannot be cancelled, so the user must choose retry or close.
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.error)
				.setMessage(message)
				.setPositiveButton(
						R.string.buttons_retry,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Retry builds InitCommand without the context.
								sendInitRequest(false);
							}
						})
				.setNegativeButton(
						R.string.buttons_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mActivity.finish();
							}
						}).setCancelable(false).show();
		} catch (Exception e) {
			// Any failure to build or show the dialog is only logged, so no dialog appears.
			Log.d("showErrorDialog(): " + e.getMessage());
		}
	}

	public void showExitDialog() {
		Log.d("ChannelHelper: showExitDialog()");
		try {
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_exit_title)
				.setMessage(R.string.dialog_exit_message)
				.setPositiveButton(R.string.buttons_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Yes cancels the running task, stops any video, then finishes the
								// activity.
								Task task = mActivity.getAsyncTaskManager()
										.getTask();
								if (task != null) {
									task.cancel(true);
								}
								// stop video that plays in activity
								VideoHelper video = mActivity.getVideoHelper();
								if (video != null) {
									video.stop();
								}
								mActivity.finish();
							}
						})
				.setNegativeButton(R.string.buttons_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								AsyncTaskManager manager = mActivity
										.getAsyncTaskManager();
								// Shows the manager's progress dialog again only while a task is
								// still working, the dialog is hidden, and the loading screen is
								// not shown.
								if (manager != null && manager.isWorking()) {
									ProgressDialog progress = manager
											.getDialog();
									if (progress != null
											&& !progress.isShowing()
											&& !mActivity.isLoadingScreen()) {
										progress.show();
									}
								}
							}
						}).setCancelable(false).show();
		} catch (Exception e) {
			Log.d("showExitDialog(): " + e.getMessage());
		}
	}
}
