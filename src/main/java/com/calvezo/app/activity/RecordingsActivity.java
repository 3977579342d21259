/*
 * Shows the user's recordings in a swipe-refreshable list, loads them through the async task
 * manager and plays or removes them. onCreate wires the list and two swipe layouts, then starts a
 * recordings request whose result comes back through onTaskComplete into onRecordingsList, which
 * filters the vector and builds a new RecordingsAdapter. While resumed, the activity listens to
 * the DownloadScheduler and repaints only the download button of the affected visible row. Row
 * taps and the context menu both go through onDvrPlay, which picks a downloaded file or a stream
 * URL and hands playback to MainActivity.
 */
package com.calvezo.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.adapter.RecordingsAdapter;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadInfo;
import com.calvezo.app.service.filedownloader.DownloadScheduler;
import com.calvezo.app.service.filedownloader.IDownloadStateListener;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordingsListCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.support.SupportUtils;
import com.calvezo.util.Log;

import java.util.Iterator;
import java.util.Vector;

public class RecordingsActivity extends DrawerActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, IDownloadStateListener {

    private ListView                   mListView;
    private SwipeRefreshLayout         mSwipeRefreshLayout;
    /**
     * A second SwipeRefreshLayout serves as the list's empty view, so pull-to-refresh still works
     * when there are no rows; setRefreshing keeps both spinners in step.
     */
    private SwipeRefreshLayout         mEmptyView;

    /**
     * Stays null until the first successful load, which is why the callbacks below check it before
     * use.
     */
    private RecordingsAdapter          mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);

        // setup views
        mListView = (ListView) findViewById(R.id.recordings_list);
        if(mListView != null)
            mListView.setOnItemClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mEmptyView = (SwipeRefreshLayout) findViewById(android.R.id.empty);
        // set swipe colors
        setupSwipeRefreshLayout(mSwipeRefreshLayout);
        // Both layouts get this activity as refresh listener, so a swipe on either one ends in
        // onRefresh.
        setupSwipeRefreshLayout(mEmptyView);
        // set empty view
        mListView.setEmptyView(mEmptyView);
        // Hidden at start so the empty message does not show before the first load; once an
        // adapter is set, ListView shows or hides it based on whether the adapter is empty.
        mEmptyView.setVisibility(View.GONE);

        // init download helper
        DownloadHelper.getInstance();

        // load data
        sendRecordingsListRequest();
    }

    private void setupSwipeRefreshLayout(SwipeRefreshLayout layout) {
        layout.setOnRefreshListener(this);
        // setColorScheme takes color resource ids, which the spinner cycles through while
        // refreshing.
        layout.setColorScheme(  R.color.swipe_refresh_1,
                                R.color.swipe_refresh_2,
                                R.color.swipe_refresh_3,
                                R.color.swipe_refresh_4);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // add refresh menu
        // only without touch screen and while the drawer is closed
        if(!isDrawerOpen() && !SupportUtils.hasTouchScreen(getContext())) {
            // Without a touch screen the swipe gesture is unavailable, so a refresh menu item
            // stands in for it.
            getMenuInflater().inflate(R.menu.menu_refresh, menu);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = false;

        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                // The menu refresh shows the blocking loading dialog, unlike a swipe refresh.
                sendRecordingsListRequest();
                bResult = true;
                break;

            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }

        return bResult;
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_recordings;
    }

    private void sendRecordingsListRequest() {
        sendRecordingsListRequest(true);
    }

    /**
     * With bShowDialog false the task manager's progress dialog is hidden, because the swipe
     * spinner already shows progress; the result arrives later in onTaskComplete.
     */
    private void sendRecordingsListRequest(boolean bShowDialog) {
        Task lTask = new Task(new RecordingsListCommand());
        lTask.setMessage(getString(R.string.loading_recordings));
        if(!bShowDialog)
            lTask.setDialogHidden(true);
        getAsyncTaskManager().setupTask(lTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration is skipped when the scheduler instance is null.
        DownloadScheduler lScheduler = DownloadScheduler.getInstance();
        if(lScheduler != null)
            lScheduler.addDownloadStateListener(this);

        // Rebinding all rows picks up download changes that happened while paused, since the
        // listener is removed in onPause.
        if (mListAdapter != null)
            mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();

        DownloadScheduler lScheduler = DownloadScheduler.getInstance();
        // Paired with onResume, so no download callbacks touch the views while the activity is
        // paused.
        if(lScheduler != null)
            lScheduler.removeDownloadStateListener(this);
    }

    @Override
    protected void onUserLogoutComplete() {
        super.onUserLogoutComplete();

        selectDrawerItem(getPreviousDrawerItem());
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);

        // Both spinners stop for every finished task, including cancelled ones and tasks of other
        // commands.
        setRefreshing(false);

        if(task == null) {
            Log.d("Recordings onTaskComplete: null");
        }
        else if(task.isCancelled()) {
            Log.d("Recordings task canceled!");
            // Cancelling the first load leaves nothing to show, so the screen closes; if rows were
            // already loaded the old list stays.
            if(mListAdapter == null || mListAdapter.isEmpty())
                finish();
        }
        else if(task.getCommandName().equals("RecordingsList")) {
            onRecordingsList(task);
        }
    }

    private void setRefreshing(boolean bEnable) {
        mSwipeRefreshLayout.setRefreshing(bEnable);
        mEmptyView.setRefreshing(bEnable);
    }

    private void onRecordingsList(Task task) {
        boolean bErrorFound = false;
        try {
            // An exception from get() or a failed cast lands in the catch and is handled like a
            // null result: both end in the retry dialog.
            Vector<Dvr> lDvrList = (Vector<Dvr>) task.get();
            if(lDvrList != null) {
                loadData(lDvrList);
            } else
                bErrorFound = true;
        } catch (Exception e) {
            Log.d("onSubscriptions: " + e.getMessage());
            bErrorFound = true;
        }

        if(bErrorFound)
            showErrorDialog();
    }

    private void loadData(Vector<Dvr> lDvrList) {
        if(lDvrList != null) {
            Log.d("RecordingsHelper: loadData()");

            // filter
            filterDvrList(lDvrList);

            // Each successful load replaces the adapter with a new one built on the filtered
            // vector.
            mListAdapter = new RecordingsAdapter(this, lDvrList);
            mListView.setAdapter(mListAdapter);

            // The context menu content is built per long press in onCreateContextMenu, using the
            // position from the menu info.
            registerForContextMenu(mListView);
        }
    }

    /**
     * Removes, in place, entries that are null, have a channel id of zero or less, or whose
     * channel CalveZoTV doesn't know.
     */
    private void filterDvrList(Vector<Dvr> aList) {
        // Removal goes through the iterator so the vector can shrink while being walked; e.g.
        // [null, channel 0, unknown channel 5, known channel 7] leaves only the channel 7 entry.
        if(aList != null && !aList.isEmpty()) {
            Iterator<Dvr> lIter = aList.iterator();
            while(lIter.hasNext()) {
                Dvr lDvr = lIter.next();
                if(lDvr == null) {
                    lIter.remove();
                    continue;
                }

                int lChannelId = lDvr.getChannelId();
                if(lDvr.getChannelId() <= 0) {
                    Log.d("Dvr not have channel id: " + lDvr.getId());
                    lIter.remove();
                } else {
                    if(CalveZoTV.getChannel(lChannelId) == null) {
                        Log.d("Dvr not have channel: " + lChannelId + " [" + lDvr.getId() + "]");
                        lIter.remove();
                    }
                }
            }
        }
    }

    @Override
    public void downloadStateChanged(final DownloadInfo aInfo) {
        if(aInfo != null) {
            // The scheduler callback can come from another thread, so view lookups and changes are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListAdapter != null) {
                        // The download id is mapped back to its Dvr, and only that row's button is
                        // redecorated instead of rebinding the whole list.
                        Dvr lDvr = mListAdapter.getDvrByDownloadId(aInfo.getId());
                        if(lDvr != null) {
                            // Null when the row is off screen; nothing is updated then, and the
                            // row shows the new state when it is bound again.
                            View vDvr = getDvrView(lDvr);
                            if(vDvr != null) {
                                ImageButton lDownloadButton = (ImageButton) vDvr.findViewById(R.id.recordings_list_item_download);
                                mListAdapter.decorateDownloadButton(lDownloadButton);
                            }
                        }
                    }
                }
            });
        }
    }

    private View getDvrView(Dvr aDvr) {
        View vCell = null;
        if(aDvr != null) {
            // get dvr position
            int lDvrPosition = mListAdapter.getItemPosition(aDvr);
            if(lDvrPosition != -1) {
                // get view
                int lChildIndex = lDvrPosition - mListView.getFirstVisiblePosition();
                vCell = mListView.getChildAt(lChildIndex);
            }
        }
        return vCell;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
        if(mListAdapter != null) {
            Dvr lDvr = (Dvr)mListAdapter.getItem(position);
            onDvrPlay(lDvr);
        }
    }

    private void onDvrPlay(Dvr aDvr) {
        // Only RECORDED entries play; any other status only shows a toast.
        if(aDvr != null) {
            // check status
            if(aDvr.getStatus() != Dvr.Status.RECORDED)
                Toast.makeText(this, getString(R.string.recordings_notrecorded), Toast.LENGTH_SHORT).show();
            else {
                String lStreamUrl = null;
                boolean bPlayLocal = false;

                // if downloaded or local file
                if (aDvr.getDownloadInfo().isDownloaded() || aDvr.isLocal())
                    bPlayLocal = true;

                // An entry that is local or downloaded takes the file branch, but it plays only if
                // its download info also reports downloaded and it has a non-empty path; otherwise
                // the file-not-found toast ends the call.
                if (bPlayLocal) {
                    // play local file
                    lStreamUrl = aDvr.getDownloadFilePath();
                    if(lStreamUrl == null || lStreamUrl.length() <= 0 || !aDvr.getDownloadInfo().isDownloaded()) {
                        Toast.makeText(this, getString(R.string.videoplayer_fileerror_notfound), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Log.d("DVR: local copy was found, playing recording from file.");
                    }
                }
                else {
                    // play dvr url
                    lStreamUrl = aDvr.getStreamUrl();

                    if(lStreamUrl == null || lStreamUrl.length() <= 0) {
                        Toast.makeText(this, getString(R.string.videoplayer_streamerror_notfound), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (!lStreamUrl.contains("rtsp://") && !lStreamUrl.contains("http://") && !lStreamUrl.contains("https://")) {
                            Log.d("streamUrl: " + lStreamUrl);
                            Toast.makeText(this, getString(R.string.videoplayer_streamerror_wrongsteamtype), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Log.d("DVR: local copy wasn't found, playing recording from stream.");
                        }
                    }
                }

                // playing recording
                playRecording(aDvr, lStreamUrl);
            }
        }
    }

    /**
     * Playback is handed to MainActivity via openTopActivity, with the id, title, chosen URL or
     * file path and channel logo as extras under these keys.
     */
    private void playRecording(Dvr aDvr, String aStreamUrl) {
        // create intent
        Intent lIntent = new Intent(this, MainActivity.class);
        // put params
        lIntent.putExtra("dvrId", aDvr.getId());
        lIntent.putExtra("dvrTitle", aDvr.getTitle());
        lIntent.putExtra("playDvr", aStreamUrl);
        lIntent.putExtra("dvrImage", getDvrImage(aDvr));

        // start main activity
        openTopActivity(lIntent);
    }

    private String getDvrImage(Dvr aDvr) {
        // Relies on filterDvrList having dropped every entry whose channel CalveZoTV did not know
        // when the list was loaded.
        String lImage = CalveZoTV.getChannel(aDvr.getChannelId()).getLogoExtraBig();

        return lImage;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // For a ListView registered with registerForContextMenu, the menu info is an
        // AdapterContextMenuInfo carrying the row position.
        Dvr lDvr = getContextMenuRecordings((AdapterView.AdapterContextMenuInfo) menuInfo);
        if(lDvr != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.recordings_context_menu, menu);
            MenuItem lPlayItem = menu.findItem(R.id.menu_context_recordings_play);
            // The play item is hidden for entries that are not RECORDED, matching the check in
            // onDvrPlay.
            if(lPlayItem != null)
                lPlayItem.setVisible(lDvr.getStatus() == Dvr.Status.RECORDED);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bResult = false;

        int lItemId = item.getItemId();
        AdapterView.AdapterContextMenuInfo lMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        // Returning false when the info or Dvr can't be resolved leaves the item unhandled.
        if(lMenuInfo == null) {
            Log.d("ContextInfo cant get dvr context info");
            return bResult;
        }

        // get recordings
        Dvr lDvr = getContextMenuRecordings(lMenuInfo);
        if(lDvr == null) {
            Log.d("ContextInfo cant get dvr object");
            return bResult;
        }

        if(lItemId == R.id.menu_context_recordings_play) {
            onDvrPlay(lDvr);
            bResult = true;
        } else if(lItemId == R.id.menu_context_recordings_remove) {
            // Removal is delegated to the adapter together with the row's download button; if the
            // row is off screen nothing happens, yet the item is still reported as handled.
            if(mListAdapter != null) {
                View vDvr = getDvrView(lDvr);
                if (vDvr != null) {
                    ImageButton lDownloadButton = (ImageButton) vDvr.findViewById(R.id.recordings_list_item_download);
                    mListAdapter.onRemoveClick(lDvr, lDownloadButton);
                }
            }
            bResult = true;
        }

        return bResult;
    }

    private Dvr getContextMenuRecordings(AdapterView.AdapterContextMenuInfo aInfo) {
        Dvr lResult = null;

        if(aInfo == null) {
            Log.d("ContextInfo is null");
            return lResult;
        }

        if(aInfo.position < 0) {
            Log.d("ContextInfo cant get position");
            return lResult;
        }

        try {
            if(mListAdapter == null) {
                Log.d("ContextInfo cant get tvguide adapter");
                return lResult;
            }

            // Any exception from the adapter lookup is logged and yields null, which callers treat
            // as no Dvr.
            lResult = (Dvr)mListAdapter.getItem(aInfo.position);
        }
        catch(Exception e) {
            Log.d("ContextInfo error: " + e.getMessage());
        }

        return lResult;
    }

    private void showErrorDialog() {
        Log.d("RecordingsHelper: showErrorDialog()");
        try {
            // Not cancelable, so the user must choose retry or close; a failure to show the dialog
            // is only logged.
            new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.api_error_no_recordings_message)
                .setPositiveButton(R.string.buttons_retry,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry uses the request form that shows the loading dialog.
                        sendRecordingsListRequest();
                    }
                })
                .setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
        }
        catch(Exception e) {
            Log.d("showErrorDialog(): " + e.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        // A swipe shows the spinner and sends the request without the progress dialog.
        setRefreshing(true);
        sendRecordingsListRequest(false);
    }
}
