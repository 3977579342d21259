package com.calvezo.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calvezo.app.R;
import com.calvezo.oneshot.OneShotExecutor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class that displays notification about Google Play Services when it's needed.
 */
public class GooglePlayServices {

    /** One shot hash map key. */
    private static final String USER_NOTIFIED_ONE_SHOT_KEY = "GooglePlayServicesCheck";

    private static Boolean sHasGooglePlay;

    /**
     * Shows dialog with an appropriate error message and button that redirects to Google Play
     * Services page in the Google Play application if Google Play Services is not installed
     * or too old.
     */
    public static void showFixDialogIfUnavailable(final Activity activity) {
        Preconditions.checkNotNull(activity,
                "Specified activity may not be null!");
        // Checked first so the availability query and dialog are skipped for a user who already
        // cancelled at this version.
        if (!shouldNotify(activity)) {
            return;
        }

        final int result =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // SUCCESS needs nothing; for errors the user cannot fix, showing the dialog would only
        // lead nowhere.
        if (result == ConnectionResult.SUCCESS || !canFix(activity, result)) {
            return;
        }

        final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, activity, 0, new
                DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only cancelling records the notice; the dialog's own action button does
                        // not, so the dialog reappears until the user cancels it.
                        setUserNotified(activity);
                    }
                });
        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            // A negative button is added only on AlertDialog so the user has an explicit way to
            // cancel, which also triggers the cancel listener above.
            if (dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE,
                        activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
            }

            dialog.show();
        }
    }

    /**
     * Saves in a special one shot storage that user have been notified about missing Google Play
     * Services.
     *
     * @param context context instance.
     */
    private static void setUserNotified(final Context context) {
        final OneShotExecutor oneShotExecutor = new OneShotExecutor(context);
        oneShotExecutor.setHasShot(null, getKey(context), true);
    }

    /**
     * Checks whether the user still has to be notified about missing Google Play Services.
     *
     * @param context context instance.
     * @return if user has not been notified before.
     */
    private static boolean shouldNotify(final Context context) {
        final OneShotExecutor oneShotExecutor = new OneShotExecutor(context);
        return !oneShotExecutor.hasShot(null, getKey(context));
    }

    /**
     * Calculates key from default one shot key and Google Play Services revision code.
     *
     * @param context context instance.
     * @return result key.
     */
    private static String getKey(final Context context) {
        // The version is part of the key, so a user who dismissed the dialog is asked again once
        // that resource value changes.
        return USER_NOTIFIED_ONE_SHOT_KEY + context.getResources()
                .getInteger(R.integer.google_play_services_version);
    }

    /**
     * Filters out some error codes that can't be fixed by the user.
     *
     * @param c  context instance.
     * @param result  Google Play Services package checking result.
     * @return if user can be redirected to Google Play to update or install Google Play Services
     * application.
     */
    private static boolean canFix(final Context c, final int result) {
        boolean canFix;
        switch (result) {
            case ConnectionResult.SERVICE_MISSING:
                // A missing service can only be installed through the store, so it counts as
                // fixable only when a store package is installed.
                canFix = hasGooglePlay(c);
                break;
            case ConnectionResult.SERVICE_INVALID:
                canFix = false;
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            default:
                canFix = true;
                break;
        }

        return canFix;
    }

    private static boolean hasGooglePlay(final Context c) {
        // The package scan runs once per process; the cached answer is reused even if the store is
        // installed or removed later.
        if (sHasGooglePlay == null) {
            final PackageManager pm = c.getPackageManager();
            final Set<String> googlePlayPkgs = new HashSet<>();
            googlePlayPkgs.add("com.google.market");
            googlePlayPkgs.add("com.android.vending");

            // GET_UNINSTALLED_PACKAGES also lists packages removed but with data kept, so these
            // still count as present.
            final List<PackageInfo> pis = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            sHasGooglePlay = false;
            for (PackageInfo pi : pis) {
                if (googlePlayPkgs.contains(pi.packageName)) {
                    sHasGooglePlay = true;
                    break;
                }
            }
            return sHasGooglePlay;
        } else {
            return sHasGooglePlay;
        }
    }
}
