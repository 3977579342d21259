/*
 * Action-bar provider that, when tapped, opens a reusable dialog for seeking back within the
 * channel the video helper is playing. onPerformDefaultAction checks that a helper is set, that it
 * is playing and that the channel started at least a minute ago, then passes the start time to
 * showSeekDialog. The dialog is built once around a view inflated in the constructor; each showing
 * recreates the timebar inside it from the start time, OK plays at the timebar's offset, and any
 * dismissal releases the timebar. setVideoHelper must be called before the action is used.
 */
package com.calvezo.app.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.activity.helper.VideoHelper;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.widget.SeekTimebarView;
import com.calvezo.util.Log;

/**
 * Seek action menu in Action Bar.
 *
 */
public class SeekMenu extends ActionProvider {
    /**
     * Context uses to create components.
     */
    private final Context mContext;

    /**
     * Layer with inflated layout.
     */
    private final View mDialogView;

    /**
     * Seek dialog pointer.
     */
    private AlertDialog mSeekDialog;

    /**
     * Video helper instance.
     */
    private VideoHelper mVideoHelper;

    public SeekMenu(Context context) {
        super(context);

        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated once with no parent and reused by every showing, so the timebar found in it is
        // always the same view instance.
        mDialogView = inflater.inflate(R.layout.diglog_channel_seek, null);
    }

    /**
     * Set used video helper.
     *
     * @param videoHelper instance of video helper use for playing
     */
    public void setVideoHelper(VideoHelper videoHelper) {
        mVideoHelper = videoHelper;
    }

    /**
     * {@inheritDoc}
     *
     * Return null, no own action view is created.
     */
    @Override
    public View onCreateActionView() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPerformDefaultAction() {
        // Stays false when no helper is set, nothing is playing or the channel started under a
        // minute ago; becomes true once playing even if channelInfo is null and no dialog opens.
        boolean ret = false;
        if (mVideoHelper == null) {
            Log.d("You need set video helper before use this action.");
        } else if (!mVideoHelper.isPlaying()) {
            Toast.makeText(mContext, R.string.seek_not_played, Toast.LENGTH_LONG).show();
        } else {
            ChannelInfo channelInfo = mVideoHelper.getChannelInfo();
            if (channelInfo != null) {
                // Milliseconds are divided down to seconds to match the start time; for example, a
                // channel that started 30 seconds ago gives 30 < 60 and shows the wait toast.
                long currentTime = System.currentTimeMillis() / 1000;
                long startTime = channelInfo.getStartTime();
                // Seeking needs at least one minute since the channel started.
                if (currentTime - startTime < 60) {
                    Toast.makeText(mContext, R.string.seek_please_wait, Toast.LENGTH_LONG).show();
                    return ret;
                }
                showSeekDialog(startTime);
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Show seek dialog.
     *
     * @param startTime channel started time in seconds.
     */
    @SuppressWarnings("deprecation")
    private void showSeekDialog(long startTime) {
        // Built only on the first call; later calls reuse the same dialog and its listeners.
        if (mSeekDialog == null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.action_seek);
                builder.setView(mDialogView);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Defaults to 1 so OK still seeks when the timebar view is missing; a
                        // negative offset from the timebar skips the seek.
                        long timeOffset = 1;
                        SeekTimebarView timebarView = getTimebar();
                        if (timebarView != null) {
                            timeOffset = timebarView.getTimeOffset();
                        }

                        if (timeOffset >= 0) {
                            Log.d("Seek with offset: " + timeOffset);
                            if (mVideoHelper != null) {
                                mVideoHelper.playChannelOffset(timeOffset);
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.buttons_cancel, null);

                mSeekDialog = builder.create();
                // Only the buttons or the back key close the dialog.
                mSeekDialog.setCanceledOnTouchOutside(false);
                // Runs for OK, Cancel and back alike, releasing the timebar each time, which is
                // why every showing has to create it again.
                mSeekDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SeekTimebarView timebarView = getTimebar();
                        if (timebarView != null) {
                            timebarView.release();
                        }
                    }
                });
            } catch (Exception e) {
                Log.d("showSeekDialog create: " + e.getMessage());
            }
        }
        try {
            mSeekDialog.show();

            // The timebar is created only once the dialog is visible.
            SeekTimebarView timebarView = getTimebar();
            if (timebarView != null) {
                // Called after show on every showing, with the start time passed in for this
                // showing.
                timebarView.create(startTime);
            }
        } catch (Exception e) {
            Log.d("showSeekDialog show: " + e.getMessage());
        }
    }

    /**
     * Get seek timebar view.
     *
     * @return timebar view from the dialog layout, or null if not found.
     */
    private SeekTimebarView getTimebar() {
        // Searches the inflated view kept in the field rather than the dialog window, so the
        // lookup works even before the dialog has been built or shown.
        return (SeekTimebarView)mDialogView.findViewById(R.id.dialog_channel_seek_timebar);
    }

}
