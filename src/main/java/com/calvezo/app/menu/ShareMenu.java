package com.calvezo.app.menu;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calvezo.app.R;
import com.calvezo.app.api.model.Share;

/**
 * Share menu action controller.
 *
 * Share with sugarsync application is disabled.
 * For facebook application the text is replaced with the share link, if one is set.
 * For PrintHand application the text is replaced with the share link, or sharing is
 * disabled when there is no link.
 *
 */
public class ShareMenu implements ShareActionProvider.OnShareTargetSelectedListener {
    /**
     * Default share menu item.
     */
    private MenuItem mShareItem;

    /**
     * Share information for all application.
     */
    private Share mShare;

    /**
     * Create share menu.
     *
     * @param inflater menu inflater
     * @param menu     action menu
     */
    public ShareMenu(MenuInflater inflater, Menu menu) {
        // Find the MenuItem that we know has the ShareActionProvider
        inflater.inflate(R.menu.menu_share, menu);

        // The share item must exist in R.menu.menu_share; without it there is nothing to control,
        // so construction fails at once.
        mShareItem = menu.findItem(R.id.menu_item_share);
        if (mShareItem == null) {
            throw new NullPointerException();
        }

        ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(mShareItem);
        // A null history file name is used, and CustomShareActionProvider looks up its chooser
        // model by this same name when the listener is set below.
        actionProvider.setShareHistoryFileName(null);

        // Disable action button
        mShareItem.setVisible(false);

        // register callback
        actionProvider.setOnShareTargetSelectedListener(this);
    }

    /**
     * Enable/disable share menu.
     *
     * @param enable true - visible, false - not visible.
     */
    public void setEnabled(boolean enable) {
        if (mShareItem != null) {
            mShareItem.setVisible(enable);
        }
    }

    /**
     * Fill menu with data.
     *
     * @param share data share information.
     */
    public void setData(Share share) {
        // Kept for onShareTargetSelected, which reads the link from it when the target is chosen;
        // share must not be null.
        mShare = share;

        // Populate a Share Intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, share.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, share.getDescription());

        // Obtain the Share Action Provider by invoking
        // getActionProvider() on the item, and then set the Share Intent.
        ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(mShareItem);
        actionProvider.setShareIntent(intent);
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
        boolean ret = false;
        // Without share data, no target is changed and false is returned.
        if (mShare != null && intent != null) {
            // The chooser sets a component on the intent, so getComponent() is expected to be
            // non-null here.
            String name = intent.getComponent().getPackageName();
            if (isSugarSyncPackage(name)) {
                // Disable Share with sugarsync
                intent.setComponent(null);
                ret = true;
            } else if (isFacebookPackage(name) && !TextUtils.isEmpty(mShare.getLink())) {
                // replace data by link.
                intent.putExtra(Intent.EXTRA_TEXT, mShare.getLink());
                ret = true;
            } else if (isPrintHandPackage(name)) {
                // replace data by link, or disable share without link.
                if (TextUtils.isEmpty(mShare.getLink())) {
                    intent.setComponent(null);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, mShare.getLink());
                }

                ret = true;
            }
        }

        return ret;
    }

    private boolean isPrintHandPackage(String packageName) {
        // These checks are substring matches, so any package whose name contains this text also
        // matches.
        return packageName.contains("com.dynamixsoftware.printhand");
    }

    private boolean isFacebookPackage(String packageName) {
        return packageName.contains("com.facebook");
    }

    private boolean isSugarSyncPackage(String packageName) {
        return packageName.contains("com.sharpcast.sugarsync");
    }
}
