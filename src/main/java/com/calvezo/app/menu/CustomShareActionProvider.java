/*
 * Replaces the share chooser's handling of a picked target: the registered listener is told first
 * and may rewrite or clear the intent, then this provider either starts the intent itself or shows
 * the share_disabled toast when the intent has no component. setShareHistoryFileName must be
 * called before setOnShareTargetSelectedListener, because the latter looks up the chooser model by
 * the stored history file name and installs the inner policy on it.
 */
package com.calvezo.app.menu;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.ActivityChooserModelCompat;
import android.support.v7.widget.ShareActionProvider;
import android.widget.Toast;

import com.calvezo.app.R;

/**
 * A CustomShareActionProvider extends default ShareActionProvider from support library.
 * On share target selected it starts the chosen activity itself, or shows a message
 * when no target component is set.
 *
 */
public class CustomShareActionProvider extends ShareActionProvider {
    private Context mContext;
    private ShareActionProvider.OnShareTargetSelectedListener mOnShareTargetSelectedListener;
    /**
     * Kept so setOnShareTargetSelectedListener looks up the chooser model under the same history
     * file name; null until setShareHistoryFileName is called.
     */
    private String mShareHistoryFileName;

    public CustomShareActionProvider(Context context) {
        super(context);

        mContext = context;
    }

    @Override
    public void setShareHistoryFileName(String shareHistoryFile) {
        super.setShareHistoryFileName(shareHistoryFile);

        mShareHistoryFileName = shareHistoryFile;
    }

    @Override
    public void setOnShareTargetSelectedListener(ShareActionProvider.OnShareTargetSelectedListener listener) {
        // Stored here instead of being passed to the superclass; only the inner policy calls it.
        mOnShareTargetSelectedListener = listener;
        ActivityChooserModelCompat dataModel = ActivityChooserModelCompat.get(mContext, mShareHistoryFileName);
        dataModel.setOnChooseActivityListener(new ShareActivityChooserModelPolicy());
    }

    private class ShareActivityChooserModelPolicy implements ActivityChooserModelCompat.OnChooseActivityListener {
        @Override
        public boolean onChooseActivity(ActivityChooserModelCompat host,
                                        Intent intent) {
            if (mOnShareTargetSelectedListener != null) {
                mOnShareTargetSelectedListener.onShareTargetSelected(
                        CustomShareActionProvider.this, intent);
            }
            // A listener that cleared the component blocks sharing this way, since a null
            // component falls through to the toast.
            if (intent != null && intent.getComponent() != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, R.string.share_disabled, Toast.LENGTH_LONG).show();
            }

            // Returning true in every case tells the chooser model that this listener has handled
            // the choice.
            return true;
        }
    }
}
