/*
 * Presents the downloads passed in the downloads_info intent extra as a multi-choice dialog and
 * cancels the checked ones through DownloadHelper. The activity has no layout of its own. It
 * finishes when the extra can't be converted, and again whenever the dialog is dismissed,
 * including after either button. The stop button's label carries a live count of checked items,
 * updated by the multi-choice callback, while the button callback maps checked positions back to
 * download ids by index.
 */
package com.calvezo.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.Menu;

import com.calvezo.app.R;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadInfo;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CancelDownloadActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

    /**
     * Entry i matches row i of the dialog list, which lets checked positions map back to
     * downloads.
     */
    private DownloadInfo[] downloadsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Parcelable[] parcelables = getIntent().getParcelableArrayExtra("downloads_info");
        downloadsInfo = DownloadInfo.toDownloadInfo(parcelables);

        if (downloadsInfo == null) {
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getText(R.string.file_download_service_stop_download))
                .setIcon(R.drawable.ic_dialog_alert);

        String[] filenames = new String[downloadsInfo.length];
        for (int i = 0; i < downloadsInfo.length; i++) {
            filenames[i] = downloadsInfo[i].getFileName();
        }

        // Null means no row starts checked; this activity receives every toggle.
        builder.setMultiChoiceItems(filenames, null, this);

        AlertDialog alertDialog = builder.create();
        // The label starts with a count of 0 to match the empty initial selection.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.buttons_stop) + " (0)", this);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.buttons_close), this);
        // Every button press dismisses the dialog, so this ends the activity in all cases.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, which leaves an empty options menu.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the stop button acts; close just dismisses the dialog.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            SparseBooleanArray checkedPositions = alertDialog.getListView().getCheckedItemPositions();

            int result = 0;

            if (downloadsInfo != null && downloadsInfo.length > 0) {
                List<Long> filesToCancel = new ArrayList<Long>();
                for (int i = 0; i < downloadsInfo.length; i++) {
                    if (checkedPositions.get(i)) {
                        filesToCancel.add(downloadsInfo[i].getId());
                    }
                }

                if (filesToCancel.size() > 0) {
                    DownloadHelper downloadHelper = DownloadHelper.getInstance();
                    if (downloadHelper != null) {
                        // DownloadHelper.remove takes a primitive array, so the boxed ids are
                        // unpacked; e.g. rows 0 and 2 checked give the ids of downloadsInfo[0] and
                        // downloadsInfo[2].
                        long[] downloadIds = new long[filesToCancel.size()];
                        for (int i = 0; i < filesToCancel.size(); i++) {
                            downloadIds[i] = filesToCancel.get(i);
                        }
                        // The result stays 0 when nothing is checked or no helper instance exists;
                        // it is only logged.
                        result = downloadHelper.remove(downloadIds);
                    }
                }
            }

            Log.d("Downloads cancelled: " + result);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        SparseBooleanArray checkedPositions = alertDialog.getListView().getCheckedItemPositions();

        // Get counter value
        int count = 0;
        // The array can keep unchecked rows as false entries, so values are tested rather than
        // using size; e.g. checking row 0, checking row 1, then unchecking row 0 leaves entries
        // 0=false and 1=true, giving a count of 1.
        for (int i = 0; i < checkedPositions.size(); ++i) {
            if (checkedPositions.valueAt(i)) {
                count++;
            }
        }

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(
                getText(R.string.buttons_stop) + " (" + count + ")");
    }

}
