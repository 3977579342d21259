/*
 * Receives widget broadcasts and turns update requests into a start of WidgetUpdateService. For
 * ordered broadcasts onReceive copies the intent extras into the result extras before the base
 * class dispatches, because onUpdate only gets the widget ids. onUpdate then reads the
 * update-params list back from the result extras and forwards it with the ids.
 */
package com.calvezo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WidgetProvider extends AppWidgetProvider {

    @SuppressWarnings("unused")
    private static final String TAG = WidgetProvider.class.getName();
    /**
     * Key of an ArrayList of PARAM_ values that choose which widget panels get refreshed.
     */
    public static final String EXTRA_UPDATE_PARAMS = "com.calvezo.widget.UPDATE_PARAMS";
    public static final String PARAM_UPDATE_LAST_WATCHED = "com.calvezo.widget.PARAM_UPDATE_LAST_WATCHED";
    public static final String PARAM_UPDATE_RECOMMENDED = "com.calvezo.widget.PARAM_UPDATE_RECOMMENDED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Must run before super.onReceive, which is what calls onUpdate.
        if (isOrderedBroadcast() && extras != null) {
            setResultExtras(extras);
        }
        super.onReceive(context, intent);
    }

    // Called when update command is sent to this widget provider
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The service is started with the application context and receives the same widget ids
        // this update covers.
        Intent serviceIntent = new Intent(context.getApplicationContext(), WidgetUpdateService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // Passing false means no bundle is created here, so the result can be null when none was
        // set.
        Bundle resultExtras = getResultExtras(false);
        if (resultExtras != null) {
            // If the bundle lacks the key, the extra is put as null, which the service treats as a
            // full refresh.
            serviceIntent.putExtra(
                    EXTRA_UPDATE_PARAMS,
                    resultExtras.getStringArrayList(EXTRA_UPDATE_PARAMS)
            );
        }
        context.startService(serviceIntent);
    }


}
