/*
 * Shows the program guide for one channel, chosen by the "channel_id" intent extra. onCreate looks
 * up the channel and queues a TVGuideCommand, and the completed task fills a TvguideAdapter on the
 * list. While the screen is resumed, a Handler subclass runs a runnable every 10 seconds that
 * refreshes the adapter when its active program changes, scrolling to it the first time. Record
 * requests come from adapter callbacks or the context menu, send a RecordCommand, and report the
 * HTTP status with toasts or dialogs. finish() hands the caller a result carrying either the
 * channel to play or the open_action flag.
 */
package com.calvezo.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.adapter.TvguideAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.TVGuideCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

public class TvGuideActivity extends DrawerActivity implements TvguideAdapter.OnTvguideClickListener {
    /**
     * Set by onPlay, or by finish when open_action was requested. When non-null it is returned to
     * the caller with result code 1.
     */
    private Intent mResultIntent;

    private Channel mChannel;
    private ListView mListView;
    private TvguideAdapter mAdapter;
    /**
     * Copied from the "open_action" extra and echoed back in the result intent by finish.
     */
    private boolean mIsOpenAction;

    private AdapterView.OnItemClickListener mListViewItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter != null) {
                mAdapter.toggle(position);
            }
        }
    };

    private final Runnable mUpdateActiveProgram = new Runnable() {
        // Index of the active program last handled; -1 means none has been seen yet, which is what
        // triggers the first scroll.
        private int mSelected = -1;

        public void run() {
            if (mAdapter != null) {
                int active = mAdapter.getActiveProgram();
                // Only positive indexes count, so when getActiveProgram returns 0 or less nothing
                // is updated. An unchanged index also skips the adapter refresh.
                if (active > 0 && active != mSelected) {
                    if (mSelected == -1) { // scroll on first
                        toggleWithScroll(active);
                    }
                    mSelected = active;
                    mAdapter.update();
                }
            }
        }
    };

    /**
     * Field initializers run in declaration order, so mUpdateActiveProgram is already assigned
     * when it is passed here.
     */
    private final UpdateTvguide mTvguideUpdater = new UpdateTvguide(mUpdateActiveProgram);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvguide);

        mIsOpenAction = false;
        // Without a valid channel the screen shows a toast and finishes. The return keeps the code
        // below from using a null mChannel.
        if (!tryLoadChannel()) {
            Toast.makeText(getContext(), R.string.api_error_tvguideempty_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupBackActionBar(getString(R.string.activity_tvguide) + " " + mChannel.getTitle());

        mListView = (ListView) findViewById(R.id.tvguide_list);
        if (mListView != null) {
            mListView.setOnItemClickListener(mListViewItemClickListener);
        }

        // The guide is requested straight away; the result arrives through onTaskComplete.
        sendTVGuideRequest();
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_live;
    }

    @Override
    protected boolean isDrawerIndicatorEnabled() {
        // The drawer indicator is turned off because the back action bar set up in onCreate is
        // used instead.
        return false;
    }

    /**
     * Succeeds only when extras exist, "channel_id" is positive and CalveZoTV.getChannel finds
     * that id. A missing extra defaults to 0 and fails. mIsOpenAction is read even when the
     * channel lookup then fails.
     */
    private boolean tryLoadChannel() {
        boolean result = false;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mIsOpenAction = bundle.getBoolean("open_action", false);
                int id = bundle.getInt("channel_id", 0);
                if (id > 0) {
                    mChannel = CalveZoTV.getChannel(id);
                    if (mChannel != null) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void finish() {
        // When open_action was requested and onPlay set no result, a result with open_action true
        // is built here. This also happens on the early finish in onCreate.
        if (mIsOpenAction && mResultIntent == null) {
            mResultIntent = new Intent();
            mResultIntent.putExtra("open_action", true);
        }
        // Without a result intent setResult is never called, so the caller gets the default
        // result.
        if (mResultIntent != null) {
            setResult(1, mResultIntent);
        }
        super.finish();
    }

    private void sendTVGuideRequest() {
        // Uses mChannel's id, so this is only called after tryLoadChannel has succeeded, from
        // onCreate and from the retry button.
        Task task = new Task(new TVGuideCommand(mChannel.getId()));
        task.setMessage(getString(R.string.loading_tvguide));
        getAsyncTaskManager().setupTask(task);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only while the screen is resumed; onPause removes every pending message.
        mTvguideUpdater.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTvguideUpdater.stop();
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        if (task == null) {
            Log.d("TvGuide onTaskComplete: null");
            return;
        }
        // Cancellation is handled inside each handler: a cancelled guide request closes the
        // screen, while a cancelled record request is ignored.
        if (task.getCommandName().equals("TVGuide")) {
            onTVGuide(task);
        }

        if (task.getCommandName().equals("Record")) {
            onRecord(task);
        }
    }

    public void onTVGuide(final Task task) {
        // A cancelled guide request leaves nothing to show, so the screen closes.
        if (task.isCancelled()) {
            finish();
            return;
        }

        try {
            // Exceptions from task.get() or from the cast to TVGuide are logged and lead to the
            // retry dialog.
            Object obj = task.get();
            TVGuide tvguide = obj != null ? (TVGuide) obj : null;
            showTvGuide(tvguide);
        } catch (Exception e) {
            Log.d("onTVGuide: " + e.getMessage());
            showErrorDialog();
        }
    }

    private void showTvGuide(TVGuide tvguide) {
        Log.d("TvGuideHelper: showTvGuide()");
        // A null guide gives the retry dialog, and a guide that is not loaded gives the close-only
        // warning. A missing list view also gives the retry dialog.
        if (tvguide == null) {
            showErrorDialog();
        } else {
            if (!tvguide.isLoaded()) {
                showEmptyWarningDialog();
            } else if (mListView != null) {
                if (mChannel != null) {
                    // The guide logo uses the channel's extra-big logo, falling back to the big
                    // logo when that one is empty.
                    String bigLogo = mChannel.getLogoExtraBig();
                    bigLogo = TextUtils.isEmpty(bigLogo)
                            ? mChannel.getLogoBig()
                            : bigLogo;
                    tvguide.setLogoUrl(bigLogo);
                }
                mAdapter = new TvguideAdapter(getContext(), tvguide);
                mAdapter.setOnTvguideClickListener(this);
                mListView.setAdapter(mAdapter);
                // Registering the list enables the long-press menu built in onCreateContextMenu.
                registerForContextMenu(mListView);

                // Restarts polling at once so the active program is handled now, not after the
                // next 10 second delay.
                mTvguideUpdater.start();
            } else {
                showErrorDialog();
            }
        }
    }

    /**
     * A null result gives an internal-error toast. Any 2xx status counts as success, for example
     * 201, and 402 opens the no-space dialog. Any other status shows the server's response message
     * in a long toast. Exceptions are only logged, with no message to the user.
     */
    public void onRecord(Task task) {
        if (task.isCancelled()) {
            return;
        }
        try {
            Object obj = task.get();
            if (obj == null) {
                Toast.makeText(getContext(), getString(R.string.error_internal), Toast.LENGTH_SHORT).show();
            } else {
                HttpResponse hr = (HttpResponse) obj;
                int responseCode = hr.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    Toast.makeText(getContext(), getString(R.string.recordings_recorded), Toast.LENGTH_SHORT).show();
                } else if (responseCode == 402) {
                    showEmptySpaceDialog();
                } else {
                    Toast.makeText(getContext(), hr.getResponseMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.d("onRecord: " + e.getMessage());
        }
    }

    @Override
    public void onPlay() {
        // Builds a new intent carrying only the channel id, replacing any earlier one. finish()
        // then returns it without the open_action flag.
        mResultIntent = new Intent();
        mResultIntent.putExtra("channel", mChannel.getId());
        finish();
    }

    @Override
    public void onRecord(TVGuideItem tvguide) {
        // Recording needs a logged-in API session; otherwise only a toast is shown.
        if (!API.getInstance().isLoggedIn()) {
            Toast.makeText(getContext(), getString(R.string.recordings_reclogin), Toast.LENGTH_LONG).show();
        } else {
            String program = tvguide.getProgramme();
            long datetime = tvguide.getStartDatetime();
            // A request is sent only when the channel is known, the program title is non-empty and
            // the start time is positive; anything else gives an internal-error toast.
            if (mChannel != null && !TextUtils.isEmpty(program) && datetime > 0) {
                Log.d("Add to dvr: " + mChannel.getId() + ": " + program);
                sendRecord(mChannel.getId(), program, datetime);
                if (mAdapter != null) {
                    // The item's record action is disabled as soon as the request is queued,
                    // before the server has answered.
                    mAdapter.disableRecord(tvguide);
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.error_internal), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendRecord(int channel, String program, long time) {
        Task task = new Task(new RecordCommand(channel, program, time));
        task.setMessage(getString(R.string.loading_record_save));
        getAsyncTaskManager().setupTask(task);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // If no guide item can be found for the pressed row, no menu is inflated at all.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TVGuideItem tvguide = getContextMenuTvguide(info);
        if (tvguide == null) {
            Log.d("Cannot find tvguide item data for this context menu.");
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.tvguide_context_menu, menu);
            MenuItem recItem = menu.findItem(R.id.menu_context_tvguide_rec);
            if (recItem != null) {
                // The record entry is shown only when the item's isRecordVisible() is true.
                recItem.setVisible(tvguide.isRecordVisible());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Play is handled before the adapter and item checks because it needs only the channel,
        // not the pressed item.
        if (menuId == R.id.menu_context_tvguide_play) {
            onPlay();
            return true;
        }
        if (mAdapter == null) {
            Log.d("ContextInfo cant get tvguide adapter");
            return false;
        }
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo == null) {
            Log.d("ContextInfo cant get tvguide context info");
            return false;
        }
        TVGuideItem tvguide = getContextMenuTvguide(menuInfo);
        if (tvguide == null) {
            Log.d("ContextInfo cant get tvguide object");
            return false;
        }
        if (menuId == R.id.menu_context_tvguide_rec) {
            onRecord(tvguide);
            return true;
        }
        // Returning false for unhandled ids lets other handlers process the selection.
        return false;
    }

    /**
     * Returns null when the info is null, the position is negative, there is no adapter, or
     * getItem or the cast to TVGuideItem throws. Each case is logged.
     */
    private TVGuideItem getContextMenuTvguide(AdapterView.AdapterContextMenuInfo menuInfo) {
        TVGuideItem tvguide = null;
        if (menuInfo == null) {
            Log.d("ContextInfo is null");
        } else if (menuInfo.position < 0) {
            Log.d("ContextInfo cant get position");
        } else {
            try {
                if (mAdapter == null) {
                    Log.d("ContextInfo cant get tvguide adapter");
                } else {
                    tvguide = (TVGuideItem) mAdapter.getItem(menuInfo.position);
                }
            } catch (Exception e) {
                Log.d("ContextInfo error: " + e.getMessage());
            }
        }
        return tvguide;
    }

    private void showErrorDialog() {
        Log.d("TvGuideHelper: showErrorDialog()");
        try {
            // The dialog is not cancelable, so the user must choose: retry re-sends the guide
            // request, and close finishes the screen.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.error)
                    .setMessage(R.string.api_error_notvguide_message)
                    .setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendTVGuideRequest();
                        }
                    })
                    .setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            Log.d("showErrorDialog(): " + e.getMessage());
        }
    }

    private void showEmptyWarningDialog() {
        Log.d("TvGuideHelper: showEmptyWarningDialog()");
        try {
            // Has a single close button because there is nothing to retry for a guide that is
            // empty.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.error)
                    .setMessage(R.string.api_error_tvguideempty_message)
                    .setPositiveButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            Log.d("showEmptyWarningDialog(): " + e.getMessage());
        }
    }

    private void showEmptySpaceDialog() {
        Log.d("TvGuideHelper: showEmptySpaceDialog()");
        try {
            // OK opens SubscriptionsActivity on top of this screen, and cancel only dismisses the
            // dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.activity_recordings)
                    .setMessage(R.string.recordings_no_space)
                    .setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getContext(), SubscriptionsActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.buttons_cancel, null)
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            Log.d("showEmptySpaceDialog(): " + e.getMessage());
        }
    }

    /**
     * The toggle is applied at once, while setSelection is posted to the list's message queue so
     * it runs after the current UI work, including the adapter change.
     */
    private void toggleWithScroll(final int position) {
        if (mListView != null && mAdapter != null) {
            mAdapter.toggle(position);
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(position);
                }
            });
        }
    }

    /**
     * A static Handler subclass that holds only the runnable. Each message runs the runnable and
     * then queues the next message 10,000 ms later, so the loop continues until stop() removes the
     * pending message.
     */
    private static class UpdateTvguide extends Handler {
        private static final long UPDATE_INTERVAL_MS = 10 * 1000L;
        private final Runnable mListener;

        public UpdateTvguide(Runnable listener) {
            mListener = listener;
        }

        public void start() {
            // Pending messages are cleared first, so calling start() from both onResume and
            // showTvGuide never leaves two polling loops running.
            removeCallbacksAndMessages(null);
            sendEmptyMessage(0);
        }

        public void stop() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mListener != null) {
                mListener.run();
            }

            // The next run is scheduled after the runnable has finished, so runs are spaced at
            // least 10 seconds apart.
            sendEmptyMessageDelayed(0, UPDATE_INTERVAL_MS);
        }
    }
}
