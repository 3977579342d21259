/*
 * Backs a list of DVR recordings where each row shows the channel logo and title, program, start
 * time, duration and a status badge, plus download and remove buttons. getView binds a row only
 * when the recording has a channel id above zero and the channel is found; otherwise it returns a
 * hidden placeholder. Button clicks recover their recording from the row position written into a
 * hidden id text view, then run onDownloadClick or onRemoveClick. Those go through confirmation
 * dialogs before calling the download helper, the DVR loader or the local database. The download
 * button's icon is chosen off the UI thread by a short-lived task kept in the button's tag, and
 * each rebind cancels the previous task.
 */
package com.calvezo.app.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.User;
import com.calvezo.app.localrecordings.DvrDatabaseHelper;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.util.DvrLoader;
import com.calvezo.oneshot.OneShotExecutor;
import com.calvezo.util.FileUtils;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class RecordingsAdapter extends BaseAdapter {

    // View holder for recordings
    static class RecordingsViewHolder {
        public TextView channelName;
        public TextView dvrId;
        public ImageView logoImg;
        public ImageButton downloadImg;
        public ImageButton removeImg;
        public TextView startTime;
        public TextView programName;
        public TextView duration;
        public TextView status;
    }

    private LayoutInflater mInflater;

    // Images loaders
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mDisplayImageOptions;

    /**
     * Recordings shown by the adapter; the removal handlers act on this list directly and then
     * call notifyDataSetChanged.
     */
    private List<Dvr> mData;
    /**
     * Used only to remove recordings from the server by id.
     */
    private DvrLoader mDvrLoader;
    private Context mContext;
    /**
     * Icons for the download button, picked by DownloadButtonDecorator; mDrawableDownloadComplete
     * is also compared by identity in onPostExecute to disable the button.
     */
    private Drawable mDrawableDownloadComplete;
    private Drawable mDrawableDownloadInProgress;
    private Drawable mDrawableDownloadBroken;
    private Drawable mDrawableStartDownload;

    /**
     * Backgrounds for the status badge: successful for RECORDED, processing for every other
     * status.
     */
    private Drawable mDrawableDvrStatusSuccessful;
    private Drawable mDrawableDvrStatusProcessing;

    /**
     * Progress dialog shown while a download is being stopped with the non-legacy service;
     * decorateDownloadButton and the dialog's own button dismiss it and set it back to null.
     */
    private ProgressDialog mCancellingDownloadDialog;

    public RecordingsAdapter(Context context, List<Dvr> data) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
        mImageLoader = ImageLoaderUtils.getInstance(context);
        mDisplayImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.channels_list_item_logo);
        mDvrLoader = new DvrLoader();

        initDownloadStatusDrawables();
    }

    /**
     * Returns null only when there is no list; an out-of-range position still throws from
     * List.get.
     */
    public Object getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    /**
     * Row ids are positions, so they are not stable across removals.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Uses List.indexOf, so the match follows Dvr.equals; gives -1 for null or an absent
     * recording.
     */
    public int getItemPosition(Dvr dvr) {
        return dvr != null ? mData.indexOf(dvr) : -1;
    }

    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Handles both buttons of the deletion dialog; only the positive button acts, removing from
     * server, device or both according to the dialog's checked item.
     */
    private class OnRecordingRemoveConfirmListener implements DialogInterface.OnClickListener {
        private Dvr dvr;
        private ImageButton downloadButton;

        public OnRecordingRemoveConfirmListener(Dvr dvr, ImageButton downloadButton){
            this.dvr = dvr;
            this.downloadButton = downloadButton;
        }

        /**
         * Deletes the local copy when one exists or the recording is local, and shows a toast if
         * that fails. It then removes the server entry unless the recording is local only. The
         * download info is checked again afterwards: if it still reports downloaded or broken, the
         * row stays as a local recording with its button redrawn; otherwise the row is dropped
         * from the list.
         */
        private void removeRecordingFromServerAndDevice(){
            if ((dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken() || dvr.isLocal()) && (!dvr.deleteDownload())) {
                Toast.makeText(mContext, mContext.getText(R.string.recordings_failed_to_remove_local_copy), Toast.LENGTH_LONG).show();
            }

            // Local-only recordings have no server entry to remove.
            if (!dvr.isLocal()) {
                int id = dvr.getId();
                mDvrLoader.remove(id);
            }

            if (dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken()) {
                dvr.setLocal(true);
                RecordingsAdapter.this.decorateDownloadButton(downloadButton);
            } else {
                dvr.deleteDownload();
                mData.remove(dvr);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes only the server entry. A recording with a downloaded or broken copy is kept as a
         * local row so the file stays reachable, while one without a copy leaves the list.
         */
        private void removeRecordingFromServer(){
            int id = dvr.getId();
            mDvrLoader.remove(id);

            if (dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken()) {
                dvr.setLocal(true);
                RecordingsAdapter.this.decorateDownloadButton(downloadButton);
            } else {
                dvr.deleteDownload();
                mData.remove(dvr);
                notifyDataSetChanged();
            }
        }

        /**
         * Deletes only the local file. A local-only recording then has nothing left and leaves the
         * list; a server recording stays and only its download button is redrawn. Recordings with
         * no local copy are left untouched.
         */
        private void removeRecordingFromDevice(){
            if (dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken() || dvr.isLocal()) {
                if (dvr.deleteDownload()) {
                    if (dvr.isLocal()) {
                        mData.remove(dvr);
                        notifyDataSetChanged();
                    } else {
                        RecordingsAdapter.this.decorateDownloadButton(downloadButton);
                    }
                } else {
                    Toast.makeText(mContext, mContext.getText(R.string.recordings_failed_to_remove_local_copy), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The same listener is set on the negative button, which falls through here with no
            // effect.
            if (which == DialogInterface.BUTTON_POSITIVE) {

                // AlertDialog returns no list view when it is built with a message instead of
                // choice items, as onRemoveClick does when there is no local copy to offer.
                ListView listView = ((AlertDialog)dialog).getListView();
                if(listView == null){
                    // alert dialog doesn't have checkable items
                    removeRecordingFromServerAndDevice();
                }
                else{
                    // Indexes follow the order of recordings_deletion_options: 0 removes both, 1
                    // the server entry only, 2 the device copy only. Any other value, such as no
                    // selection, does nothing.
                    int selectedItem = listView.getCheckedItemPosition();

                    switch (selectedItem){
                        case 0:
                            removeRecordingFromServerAndDevice();
                            break;
                        case 1:
                            removeRecordingFromServer();
                            break;
                        case 2:
                            removeRecordingFromDevice();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Rows are bound only when the recording and its channel can be resolved; otherwise a hidden
     * FrameLayout is returned so the list still has a view for that position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordingsViewHolder h;
        View v = convertView;

        // default invisible view with zero-dimensions
        FrameLayout f = new FrameLayout(mContext);
        f.setVisibility(View.GONE);

        final Dvr dvr = (Dvr) getItem(position);

        if (dvr == null) {
            Log.d("Dvr not found for: " + position);
            return f;
        }

        int channelId = dvr.getChannelId();
        // Channel ids of zero or below are treated as missing, so the channel lookup is skipped.
        if (dvr.getChannelId() <= 0) {
            Log.d("Dvr not have channel id: " + dvr.getId());
            return f;
        }

        // initialize layout only when got channel from it
        Channel channel = CalveZoTV.getChannel(channelId);
        if (channel == null) {
            Log.d("Dvr not have channel: " + channelId + " (" + dvr.getId() + ")");
            return f;
        }

        // placeholder layouts are never recycled
        if (v != null && v instanceof FrameLayout){
            Log.d("Layout skip...");
            v = null;
        }

        if (v == null) {
            v = mInflater.inflate(R.layout.recordings_list_item, parent, false);

            // view holder for optimization
            h = new RecordingsViewHolder();
            h.dvrId = (TextView) v.findViewById(R.id.recordings_list_item_id);
            h.channelName = (TextView) v.findViewById(R.id.recordings_list_item_title);
            h.logoImg = (ImageView) v.findViewById(R.id.recordings_list_item_logo);
            h.downloadImg = (ImageButton) v.findViewById(R.id.recordings_list_item_download);
            h.removeImg = (ImageButton) v.findViewById(R.id.recordings_list_item_remove);
            h.startTime = (TextView) v.findViewById(R.id.recordings_list_item_starttime);
            h.programName = (TextView) v.findViewById(R.id.recordings_list_item_program);
            h.duration = (TextView) v.findViewById(R.id.recordings_list_item_duration);
            h.status = (TextView) v.findViewById(R.id.recordings_list_item_status);

            // download button look is set inside decorateDownloadButton method
            if (h.downloadImg != null){
                // The listener looks up the recording from the row at click time rather than
                // capturing dvr, because this row view is recycled for other positions after
                // inflation.
                h.downloadImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // Assumes the button sits two levels below the row's LinearLayout, which
                    // getDvrByLayout expects.
                    View listItemLayout = (View) v.getParent().getParent();
                    Dvr dvr = RecordingsAdapter.this.getDvrByLayout(listItemLayout);

                    if (dvr != null){
                        // h is the holder made together with this row, so the button passed is
                        // this row's own download button.
                        RecordingsAdapter.this.onDownloadClick(dvr, h.downloadImg);
                    }
                    }
                });
            }

            if (h.removeImg != null){
                h.removeImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View listItemLayout = (View) v.getParent().getParent();
                        Dvr dvr = RecordingsAdapter.this.getDvrByLayout(listItemLayout);

                        if (dvr != null){
                            // The download button, not the remove button, is passed so the removal
                            // handlers can redraw the download icon afterwards.
                            RecordingsAdapter.this.onRemoveClick(dvr, h.downloadImg);
                        }
                    }
                });
            }

            v.setTag(h);
        } else {
            // recycle on a fly our layout/views
            h = (RecordingsViewHolder) v.getTag();
        }

        // bindData must run before decorateDownloadButton, which finds the recording through the
        // position text that bindData writes.
        bindData(h, position, dvr, channel);
        decorateDownloadButton(h.downloadImg);
        decorateStatusView(h.status, dvr);

        return v;
    }

    /**
     * Fills each holder view the layout provides and skips any it lacks. The hidden id view
     * receives the list position, which the click handlers and decorateDownloadButton parse back
     * to find the recording.
     */
    private void bindData(RecordingsViewHolder h, int position, Dvr dvr, Channel channel) {

        if (h.dvrId != null) {
            h.dvrId.setText(Integer.toString(position));
        }

        if (h.channelName != null) {
            h.channelName.setText(channel.getTitle());
        }

        if (h.logoImg != null) {
            // load and display given url
            String url = channel.getLogo();
            // ignore for empty url
            if (url.length() > 0) {
                // load in background and display when ready
                mImageLoader.displayImage(url, h.logoImg, mDisplayImageOptions);
            }
        }

        if (h.startTime != null){
            h.startTime.setText(dvr.getStarttimeString());
        }

        if (h.programName != null){
            h.programName.setText(dvr.getTitle());
        }

        if (h.duration != null){
            h.duration.setText(dvr.getDuration());
        }

        if (h.status != null){
            // The status title may be null, in which case the text is set to null and no
            // upper-casing is done.
            String status = dvr.getStatus().getTitle(mContext);
            if (status != null){
                // convert to upper case
                status = status.toUpperCase(Locale.getDefault());
            }
            h.status.setText(status);
        }
    }

    /**
     * Reverses the position text written by bindData: parses the row's id view to an index and
     * returns the recording at that index in the current list. Example: text "3" returns
     * mData.get(3). Any failure, such as a parent that is not a LinearLayout or text that does not
     * parse, yields null, and so does a negative position.
     */
    private Dvr getDvrByLayout(View listItemsLayout){
        int position;
        try {
            // position needed to get object which could be not actual (bind to layout) for some time
            LinearLayout frame = (LinearLayout) listItemsLayout;
            TextView idView = (TextView) frame.findViewById(R.id.recordings_list_item_id);
            position = Integer.parseInt(idView.getText().toString());
        } catch (Exception e) {
            Log.d("RecordingsAdapter: Cant get dvr from layout");
            // -1 mean not found
            position = -1;
        }

        if(position >= 0) {
            Dvr dvr = (Dvr) getItem(position);
            if (dvr != null) {
                return dvr;
            }
        }

        return null;
    }

    /**
     * setBackground is called only from API 16 up, and older versions use setBackgroundDrawable;
     * the annotation covers the newer call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void decorateStatusView(TextView status, Dvr dvr){
        if (status == null || dvr == null){
            return;
        }

        Drawable bgDrawable;
        int textColor;

        if (dvr.getStatus() == Dvr.Status.RECORDED){
            bgDrawable = mDrawableDvrStatusSuccessful;
            textColor = mContext.getResources().getColor(R.color.recordings_list_status_item_successful);
        }
        else {
            bgDrawable = mDrawableDvrStatusProcessing;
            textColor = mContext.getResources().getColor(R.color.recordings_list_status_item_processing);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            status.setBackgroundDrawable(bgDrawable);
        }
        else{
            status.setBackground(bgDrawable);
        }

        status.setTextColor(textColor);
    }

    /**
     * Chooses the download button icon on a background thread and applies it on the UI thread.
     * Checks run in order: a status other than RECORDED gives null, so the button stays hidden;
     * then downloaded, then broken (legacy service only), then in progress; anything else gets the
     * start icon. Example: a recorded dvr reporting both downloaded and in progress gets the
     * completed icon.
     */
    private class DownloadButtonDecorator extends AsyncTask<Dvr, Void, Drawable> {

        private ImageButton btn;

        public DownloadButtonDecorator(ImageButton btn) {
            this.btn = btn;
        }

        @Override
        protected Drawable doInBackground(Dvr... params) {
            Dvr dvr = params[0];

            if (dvr != null) {
                if (dvr.getStatus() != Dvr.Status.RECORDED) {
                    return null;
                }

                if (dvr.getDownloadInfo().isDownloaded()) {
                    return mDrawableDownloadComplete;
                }

                if (DownloadHelper.USE_LEGACY_DOWNLOAD_SERVICE && dvr.getDownloadInfo().isDownloadBroken()) {
                    return mDrawableDownloadBroken;
                }

                if (dvr.getDownloadInfo().isDownloadInProgress()) {
                    return mDrawableDownloadInProgress;
                }

                return mDrawableStartDownload;
            }
            // A null recording falls back to the start icon.
            return mDrawableStartDownload;
        }

        @Override
        protected void onPostExecute(Drawable result) {

            if(btn != null){
                // Clearing the tag marks no decorator as pending, so the next
                // decorateDownloadButton has nothing to cancel.
                btn.setTag(null);

                // Only a non-null icon makes the button visible; for recordings not yet recorded
                // it stays invisible with no image.
                if(result != null){
                    btn.setVisibility(View.VISIBLE);
                }

                btn.setImageDrawable(result);

                // Identity comparison with the shared drawable; a completed download disables the
                // button so it cannot start another download.
                if (result == mDrawableDownloadComplete) {
                    btn.setEnabled(false);
                } else {
                    btn.setEnabled(true);
                }
            }
        }

    }

    /**
     * Hides the button and, for non-local recordings, starts a decorator that may show it again. A
     * pending decorator is kept in the tag and is cancelled before a new one starts. Local
     * recordings keep the button hidden.
     */
    public void decorateDownloadButton(ImageButton downloadButton){
        if (downloadButton == null){
            return;
        }

        // Like the click listeners, finds the recording through the row two levels up; a button
        // whose row has no resolvable position is left as it is.
        View listItemsLayout = (View) downloadButton.getParent().getParent();
        Dvr dvr = getDvrByLayout(listItemsLayout);

        if(dvr == null){
            return;
        }

        // Any progress dialog from stopDownload is closed as soon as a row is redrawn whose
        // download is not complete.
        if(mCancellingDownloadDialog != null && dvr.getDownloadInfo() != null && !dvr.getDownloadInfo().isDownloaded()){
            mCancellingDownloadDialog.dismiss();
            mCancellingDownloadDialog = null;
        }

        // make individual buttons invisible by default
        // invisible view will not catch click below
        downloadButton.setVisibility(View.INVISIBLE);

        // AsyncTask.cancel(false) keeps a running task from reaching onPostExecute, so a stale
        // decorator cannot paint an icon from an earlier binding onto a recycled button.
        Object pending = downloadButton.getTag();
        if (pending instanceof DownloadButtonDecorator) {
            ((DownloadButtonDecorator) pending).cancel(false);
            downloadButton.setTag(null);
        }

        if(!dvr.isLocal() && downloadButton.getTag() == null){
            DownloadButtonDecorator decorator = new DownloadButtonDecorator(downloadButton);
            downloadButton.setTag(decorator);

            decorator.execute(dvr);
        }
    }

    /**
     * Loads every icon once in the constructor so the decorator can return shared instances and
     * compare them by identity.
     */
    private void initDownloadStatusDrawables() {
        mDrawableDownloadComplete = mContext.getResources().getDrawable(R.drawable.recordings_list_item_dowload_completed);
        mDrawableDownloadInProgress = mContext.getResources().getDrawable(R.drawable.recordings_list_item_download_processing);
        mDrawableDownloadBroken = mContext.getResources().getDrawable(R.drawable.recordings_list_item_dowload_broken);
        mDrawableStartDownload = mContext.getResources().getDrawable(R.drawable.recordings_list_item_download_btn);

        mDrawableDvrStatusSuccessful = mContext.getResources().getDrawable(R.drawable.recordings_list_item_status_background_successful);
        mDrawableDvrStatusProcessing = mContext.getResources().getDrawable(R.drawable.recordings_list_item_status_background_processing);
    }


    /**
     * Linear scan that returns the first recording whose download info has this id; -1 is treated
     * as no download and returns null at once.
     */
    public Dvr getDvrByDownloadId(long id) {
        if (mData == null || id == -1) {
            return null;
        }

        for (Dvr dvr : mData) {
            if (dvr != null && dvr.getDownloadInfo() != null && dvr.getDownloadInfo().getId() == id) {
                return dvr;
            }
        }

        return null;
    }

    /**
     * Warns that downloaded content may not be supported; Continue calls onDownloadClick again for
     * the same recording and button.
     */
    private void informUserLocalRecordingMightNotBeSupported(final Dvr dvr, final ImageButton downloadButton) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onDownloadClick(dvr, downloadButton);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // ignore
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder
            .setTitle(R.string.activity_recordings)
            .setMessage(R.string.recordings_alert_local_recording_might_not_be_supported)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(R.string.buttons_continue, dialogClickListener)
            .create().show();
    }

    /**
     * Warns that resuming a download is not supported; Continue re-enters onDownloadClick.
     */
    private void informUserInformedDownloadResumingIsNotPossible(final Dvr dvr, final ImageButton downloadButton) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onDownloadClick(dvr, downloadButton);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // ignore
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder
            .setTitle(R.string.file_download_service)
            .setMessage(R.string.file_download_service_alert_resuming_is_not_supported)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(R.string.buttons_continue, dialogClickListener)
            .create().show();
    }

    /**
     * Runs up to two one-time warnings, then either asks to stop a running download or starts a
     * new one. Each warning is keyed per user and ends this call when OneShotExecutor.execute
     * returns false; the warning dialog's Continue re-enters this method. A new download needs
     * RECORDED status, available external storage, no finished copy and a download url, and a
     * broken copy is deleted first. The recording is saved to the local database before it is
     * queued.
     */
    public void onDownloadClick(final Dvr dvr, final ImageButton imgButtonDownload) {
        // shows additional dialog to warn customer about some possible downloading issues
        final OneShotExecutor oneShotExecutor = new OneShotExecutor(mContext);

        final User user = API.getInstance().getUser();
        // Appending the email's md5 gives each warning a separate key for each signed-in user;
        // with no user, no hash is appended.
        String userHash = "";
        if (user != null) {
            userHash = API.md5(user.getEmail());
        }

        String localRecordingInformMessageKey = "message_downloaded_content_support" + userHash;
        boolean downloadResumingInformMessageRequired = oneShotExecutor.execute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                informUserLocalRecordingMightNotBeSupported(dvr, imgButtonDownload);
                return null;
            }
        }, "dvr_download", localRecordingInformMessageKey);

        if (!downloadResumingInformMessageRequired) {
            // continue operation asynchronously
            return;
        }

        if (DownloadHelper.USE_LEGACY_DOWNLOAD_SERVICE) {

            String downloadResumingInformMessageKey = "message_download_resuming_not_possible" + userHash;
            boolean downloadResumingCustomerSelectedPersist = oneShotExecutor.execute(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    informUserInformedDownloadResumingIsNotPossible(dvr, imgButtonDownload);
                    return null;
                }
            }, "download_service", downloadResumingInformMessageKey);
            if (!downloadResumingCustomerSelectedPersist) {
                // continue operation asynchronously
                return;
            }
        }

        // A running download goes to the stop confirmation instead of starting anything.
        if (dvr.getDownloadInfo().isDownloadInProgress()) {
            // ask user about dvr downloading cancellation

            stopDownload(dvr, imgButtonDownload);
        } else {

            if (dvr.getStatus() != Dvr.Status.RECORDED) {
                Toast.makeText(mContext, R.string.recordings_notrecorded, Toast.LENGTH_LONG).show();
                return;
            }

            if (!FileUtils.isSdCardAvailable()) {
                Toast.makeText(mContext, R.string.recordings_cannot_download_no_external_storage, Toast.LENGTH_LONG).show();
                return;
            }

            if (dvr.getDownloadInfo().isDownloaded()) {
                // show already downloaded message
                Toast.makeText(mContext, R.string.recordings_download_already_exists, Toast.LENGTH_LONG).show();
                // Redrawn so a button still offering download shows the completed icon and is
                // disabled.
                decorateDownloadButton(imgButtonDownload);
                return;
            }

            if (dvr.getDownloadInfo().isDownloadBroken()) {
                // show restart download message
                Toast.makeText(mContext, R.string.recordings_download_restarting_download, Toast.LENGTH_LONG).show();
                dvr.deleteDownload();
            }

            String url = dvr.getDownloadUrl();

            if (url == null) {
                Toast.makeText(mContext, R.string.recordings_cannot_download, Toast.LENGTH_LONG).show();
            } else {
                DownloadHelper helper = DownloadHelper.getInstance();
                if (helper != null) {
                    // The database record is written before the download is queued; if either
                    // helper is missing, nothing is queued and a toast is shown.
                    DvrDatabaseHelper db = DvrDatabaseHelper.getInstance(mContext);
                    if (db != null) {
                        db.addDvr(API.getInstance().getUser(), dvr);
                        String title = dvr.getDownloadFileName();
                        helper.enqueue(url, Dvr.getDownloadDir(), title);
                    } else {
                        // DvrDatabaseHelper is not available
                        Toast.makeText(mContext, R.string.recordings_cannot_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // DownloadHelper is not available
                    Toast.makeText(mContext, R.string.recordings_cannot_download, Toast.LENGTH_LONG).show();
                }
            }
            // Redrawn in every branch after the url check, failures included, so the icon reflects
            // the current download state.
            decorateDownloadButton(imgButtonDownload);
        }
    }

    /**
     * Confirms stopping a download. On Stop, if the recording has a download id and the helper
     * exists, it removes that download and redraws the button. With the non-legacy service a
     * cancellable progress dialog is shown first; its In background button only closes it, and
     * decorateDownloadButton also closes it when it redraws an unfinished download.
     */
    private void stopDownload(final Dvr dvr, final ImageButton imgButtonDownload) {
        AlertDialog cancelDownloadDialog = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getText(R.string.file_download_service_stop_download))
                .setMessage(mContext.getText(R.string.file_download_service_stop_download_confirm_message))
                .setIcon(R.drawable.ic_dialog_alert)
                .create();

        DialogInterface.OnClickListener cancelDvrDownloadingAlertClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    long downloadId = dvr.getDownloadInfo().getId();
                    // -1 means no download id, so nothing is removed and the button is not
                    // redrawn.
                    if (downloadId != -1) {
                        DownloadHelper helper = DownloadHelper.getInstance();
                        if (helper != null) {
                            if (!DownloadHelper.USE_LEGACY_DOWNLOAD_SERVICE) {
                                mCancellingDownloadDialog = new ProgressDialog(mContext);
                                mCancellingDownloadDialog.setTitle(mContext.getText(R.string.activity_recordings));
                                mCancellingDownloadDialog.setMessage(mContext.getText(R.string.file_download_service_stopping_download));
                                mCancellingDownloadDialog.setCancelable(true);
                                mCancellingDownloadDialog.setCanceledOnTouchOutside(false);
                                mCancellingDownloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.buttons_in_background), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(mCancellingDownloadDialog != null){
                                            mCancellingDownloadDialog.dismiss();
                                            mCancellingDownloadDialog = null;
                                        }
                                    }
                                });
                                mCancellingDownloadDialog.show();
                            }

                            helper.remove(downloadId);
                            decorateDownloadButton(imgButtonDownload);
                        }
                    }

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // do nothing
                    break;

                default:
                    // do nothing
                    break;
                }
            }
        };

        cancelDownloadDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getText(R.string.buttons_stop), cancelDvrDownloadingAlertClickListener);
        cancelDownloadDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getText(R.string.buttons_close), cancelDvrDownloadingAlertClickListener);
        cancelDownloadDialog.show();
    }

    /**
     * A running download is offered for stopping rather than deletion. Otherwise a server
     * recording with a downloaded or broken copy gets a choice list with the first item
     * preselected, and other recordings get a plain yes/no confirmation. Both end in
     * OnRecordingRemoveConfirmListener.
     */
    public void onRemoveClick(Dvr dvr, ImageButton button){

        if (dvr.getDownloadInfo().isDownloadInProgress()) {
            stopDownload(dvr, button);
        } else {

            AlertDialog.Builder recordingDeletionAlertBuilder = new AlertDialog.Builder(mContext).
                    setTitle(mContext.getText(R.string.activity_recordings)).
                    setIcon(R.drawable.ic_dialog_alert);

            CharSequence positiveButtonText;
            // Local-only recordings get the plain confirmation, since only their file can be
            // removed.
            if ((dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken()) && !dvr.isLocal()) {
                // display dialog with items to choose
                recordingDeletionAlertBuilder.setSingleChoiceItems(R.array.recordings_deletion_options, 0, null);
                positiveButtonText = mContext.getText(R.string.buttons_delete);

            } else {

                // display confirmation dialog
                recordingDeletionAlertBuilder.setMessage(mContext.getText(R.string.recordings_confirm_recording_removal));
                positiveButtonText = mContext.getText(R.string.buttons_yes);
            }

            OnRecordingRemoveConfirmListener removeClickListener = new OnRecordingRemoveConfirmListener(dvr, button);
            AlertDialog deletionAlert = recordingDeletionAlertBuilder.create();
            // Buttons are set on the created dialog, so the confirm listener receives the
            // AlertDialog whose list view it inspects.
            deletionAlert.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText, removeClickListener);
            deletionAlert.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getText(R.string.buttons_cancel), removeClickListener);
            deletionAlert.show();

        }
    }
}
