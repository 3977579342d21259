/*
 * Refreshes the app's home-screen widgets and also serves their recommendations lists. A start
 * command resolves the widget ids, wires each widget's refresh button to send an update broadcast
 * to WidgetProvider, and runs WidgetUpdateTask. The task shows a progress bar, fills the
 * last-watched panel and/or points each widget's list at this service as its adapter, then pushes
 * the views. As a RemoteViewsService it builds a WidgetRemoteViewsFactory per list, whose listener
 * sets the list's empty state, hides the progress bar and stops the service. Every push is a
 * partial update, so views set by separate calls are merged on the widget.
 */
package com.calvezo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.mediainfo.api.MediaInfoManager;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class WidgetUpdateService extends RemoteViewsService {

    private static final String TAG = WidgetUpdateService.class.getName();

    /**
     * Set on each start command; mAppWidgetManager can also be fetched lazily in updateView.
     */
    private MediaInfoManager mMediaInfoManager;
    private AppWidgetManager mAppWidgetManager;
    private ImageLoader mImageLoader;

    // Called when the WidgetProvider sends an update command to UpdateService
    // by calling  Context.startService(widgetService);
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started.");

        mMediaInfoManager = new MediaInfoManager(getApplicationContext());
        mImageLoader = ImageLoaderUtils.getInstance(getApplicationContext());
        mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // See determineWidgetIds for how ids are resolved when the intent carries none.
        int[] widgetIds = determineWidgetIds(intent);

        // Each widget gets its refresh click here, before the loading-state update.
        registerOnClickListeners(widgetIds);

        Bundle bundle = intent.getExtras();
        // This key equals WidgetProvider.EXTRA_UPDATE_PARAMS; a null or empty list means both
        // panels are refreshed.
        ArrayList<String> updateParams = (bundle != null) ? bundle.getStringArrayList("com.calvezo.widget.UPDATE_PARAMS") : null;
        updateWidget(widgetIds, updateParams);

        // The system does not recreate the service if it is killed after this returns.
        return START_NOT_STICKY;
    }

    private void updateWidget(int[] widgetIds, ArrayList<String> updateParams) {
        new WidgetUpdateTask(widgetIds, updateParams).execute();
    }

    /**
     * One RemoteViews is shared by all ids in the task: onPreExecute and onPostExecute push it on
     * the main thread, and doInBackground fills it between them.
     */
    private class WidgetUpdateTask extends AsyncTask<Void,Void,Void> {

        private final int[] widgetIds;
        private final ArrayList<String> updateParams;
        private final RemoteViews remoteViews;

        public WidgetUpdateTask(int[] widgetIds, ArrayList<String> updateParams) {
            this.widgetIds = widgetIds;
            this.updateParams = updateParams;
            remoteViews = getRemoteViews();
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress bar on every widget before any fetching starts.
            setStateLoading(remoteViews, widgetIds, true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Params decide per widget what is refreshed. For example, [PARAM_UPDATE_LAST_WATCHED]
            // refreshes only the last-watched panel and takes the else branch below, while null or
            // an empty list refreshes both.
            for (int id : widgetIds) {
                if (updateParams == null
                        || updateParams.size() == 0
                        || updateParams.contains(WidgetProvider.PARAM_UPDATE_LAST_WATCHED)) {
                    // The request is made once per widget id, and every result is written into the
                    // same shared views.
                    updateLastWatchedMediaInfo(id);
                }

                if (updateParams == null
                        || updateParams.size() == 0
                        || updateParams.contains(WidgetProvider.PARAM_UPDATE_RECOMMENDED)) {
                    updateRecommendedMediaInfo(id);
                } else {
                    // With recommendations skipped, no factory callback will hide the progress bar
                    // or stop the service, so both happen here for all ids.
                    setStateLoading(remoteViews, widgetIds, false);
                    stopSelf();
                }
            }
            return null;
        }

        /**
         * Only edits the shared views; they reach the widgets on the next push of those views, at
         * the latest in onPostExecute.
         */
        private void updateLastWatchedMediaInfo(int widgetId) {
            LastWatchedMediaInfo lastWatchedMediaInfo = mMediaInfoManager.requestLastWatchedMediaInfo();
            // No last-watched media switches the panel to its empty message.
            if (lastWatchedMediaInfo == null) {
                configureLastWatchedMediaView(remoteViews, true);
            } else {
                configureLastWatchedMediaView(remoteViews, false);

                remoteViews.setTextViewText(R.id.lastWatchedMediaInfoTitle, lastWatchedMediaInfo.getTitle());
                String description = lastWatchedMediaInfo.getDescription();
                // A null or empty description hides the description view instead of showing a
                // blank line.
                if (Strings.isNullOrEmpty(description)) {
                    remoteViews.setViewVisibility(R.id.lastWatchedMediaInfoDescription, View.GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.lastWatchedMediaInfoDescription, View.VISIBLE);
                    // A programme description may contain HTML markup, as in the TV guide.
                    remoteViews.setTextViewText(R.id.lastWatchedMediaInfoDescription, Html.fromHtml(description));
                }
                String imageUri = lastWatchedMediaInfo.getImageUri();
                Log.e(TAG, "IMAGE URI: " + imageUri);
                if (imageUri != null) {
                    // Synchronous load on the task's worker thread, using the stub-drawable
                    // display options.
                    Bitmap bitmap = mImageLoader.loadImageSync(
                            imageUri,
                            ImageLoaderUtils.getDisplayImageOptions(R.drawable.tvguide_image_stub)
                    );
                    remoteViews.setBitmap(R.id.lastWatchedMediaImage, "setImageBitmap", bitmap);
                }

                if (lastWatchedMediaInfo.getAppResourceUri() != null) {
                    Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse(lastWatchedMediaInfo.getAppResourceUri()));
                    // Using the widget id as request code keeps a separate PendingIntent for each
                    // widget.
                    PendingIntent startPendingIntent = PendingIntent.getActivity(
                            getApplicationContext(),
                            widgetId,
                            start,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    remoteViews.setOnClickPendingIntent(R.id.lastWatchedMediaImage, startPendingIntent);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void updateRecommendedMediaInfo(int widgetId) {
            // Own views per widget, so each widget keeps its own adapter intent.
            RemoteViews remoteViews = getRemoteViews();
            Intent intentSvc = new Intent(getApplicationContext(), WidgetUpdateService.class);
            intentSvc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Putting the intent's own URI into its data makes intents for different widget ids
            // unequal, so the system binds a separate factory per widget instead of reusing one.
            intentSvc.setData(Uri.parse(intentSvc.toUri(Intent.URI_INTENT_SCHEME)));

            // API 14 and up use the view-id form; older releases take the widget id as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                remoteViews.setRemoteAdapter(R.id.recommendationsList, intentSvc);
            } else {
                remoteViews.setRemoteAdapter(widgetId, R.id.recommendationsList, intentSvc);
            }

            // Row fill-in intents from the factory are merged into this template when a row is
            // tapped.
            Intent itemIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent itemPendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    widgetId,
                    itemIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            remoteViews.setPendingIntentTemplate(R.id.recommendationsList, itemPendingIntent);
            mAppWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);

            // Makes the host call the factory's onDataSetChanged, whose listener ends the loading
            // state and stops the service.
            mAppWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.recommendationsList);
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Runs on the main thread and pushes the filled last-watched panel to every widget in
            // the task.
            updateView(widgetIds, remoteViews);
        }

    }

    /**
     * Swaps the refresh button and progress bar, then pushes the views at once, with any other
     * changes already set on them, to the given widgets.
     */
    private void setStateLoading(RemoteViews updateViews, int[] widgetIds, boolean isLoading) {
        if (isLoading) {
            updateViews.setViewVisibility(R.id.widgetButtonRefresh, View.GONE);
            updateViews.setViewVisibility(R.id.widgetProgressBarRefresh, View.VISIBLE);
        } else {
            updateViews.setViewVisibility(R.id.widgetButtonRefresh, View.VISIBLE);
            updateViews.setViewVisibility(R.id.widgetProgressBarRefresh, View.GONE);
        }
        updateView(widgetIds, updateViews);
    }

    /**
     * Only edits the views: the empty state hides image and info backdrop and shows the no-media
     * message, the other state does the reverse.
     */
    private void configureLastWatchedMediaView(RemoteViews updateViews, boolean emptyView) {
        if (emptyView) {
            updateViews.setViewVisibility(R.id.lastWatchedMediaImage, View.GONE);
            updateViews.setViewVisibility(R.id.lastWatchedInfoSubstrate, View.GONE);
            updateViews.setViewVisibility(R.id.noLastWatchedMediaAvailable, View.VISIBLE);
        } else {
            updateViews.setViewVisibility(R.id.lastWatchedMediaImage, View.VISIBLE);
            updateViews.setViewVisibility(R.id.lastWatchedInfoSubstrate, View.VISIBLE);
            updateViews.setViewVisibility(R.id.noLastWatchedMediaAvailable, View.GONE);
        }
    }

    /**
     * Empty state hides the list, clears the label background, shows the no-recommendations text
     * and separator and uses the white refresh icon; the other state reverses each of these.
     */
    private void configureRecommendedMediaView(RemoteViews updateViews, boolean emptyView) {
        if (emptyView) {
            updateViews.setViewVisibility(R.id.recommendationsList, View.GONE);
            updateViews.setInt(R.id.recommendedLabelSubstrate, "setBackgroundResource", android.R.color.transparent);
            updateViews.setViewVisibility(R.id.txtNoRecommendationsAvailable, View.VISIBLE);
            updateViews.setViewVisibility(R.id.recommendationsSeparator, View.VISIBLE);
            updateViews.setInt(R.id.widgetButtonRefresh, "setImageResource", R.drawable.widget_refresh_white);
        } else {
            updateViews.setViewVisibility(R.id.recommendationsList, View.VISIBLE);
            updateViews.setInt(R.id.recommendedLabelSubstrate, "setBackgroundResource", R.color.widget_recommended_label_substrate_background);
            updateViews.setViewVisibility(R.id.txtNoRecommendationsAvailable, View.GONE);
            updateViews.setViewVisibility(R.id.recommendationsSeparator, View.GONE);
            updateViews.setInt(R.id.widgetButtonRefresh, "setImageResource", R.drawable.widget_refresh);
        }
    }

    /**
     * Each call returns new views with no actions, so a push carries only what the caller sets on
     * them.
     */
    private RemoteViews getRemoteViews() {
        Context context = getApplicationContext();
        return new RemoteViews(context.getPackageName(), R.layout.widget_layout);
    }

    /**
     * The manager is fetched lazily because setStateLoading may run before onStartCommand set it.
     * Partial updates merge into the widget's views, so the refresh click, the list adapter and
     * the last-watched panel set by other updates are kept.
     */
    private void updateView(int[] widgetIds, RemoteViews updateViews) {
        if (mAppWidgetManager == null) {
            mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        }

        for (int widgetId : widgetIds) {
            mAppWidgetManager.partiallyUpdateAppWidget(widgetId, updateViews);
        }
    }

    /**
     * The broadcast intent carries all ids, so tapping refresh on any widget updates every widget
     * in the array; it carries no update-params list of its own.
     */
    private void registerOnClickListeners(int[] widgetIds) {
        Context context = getApplicationContext();

        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        for (int widgetId : widgetIds) {
            // The widget id as request code gives each widget its own PendingIntent, and
            // FLAG_UPDATE_CURRENT puts the current id array into an existing one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    widgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            RemoteViews views = getRemoteViews();
            views.setOnClickPendingIntent(R.id.widgetButtonRefresh, pendingIntent);
            AppWidgetManager.getInstance(getApplicationContext()).partiallyUpdateAppWidget(widgetId, views);
        }
    }

    /**
     * Resolves ids in order: a non-empty EXTRA_APPWIDGET_IDS array, then a single
     * EXTRA_APPWIDGET_ID, then every placed instance of WidgetProvider. For example, an intent
     * with only EXTRA_APPWIDGET_ID 7 gives [7], and a null intent gives all instances.
     */
    private int[] determineWidgetIds(Intent intent) {
        int[] widgetIds = null;

        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            widgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (widgetIds != null && widgetIds.length > 0) {
                return widgetIds;
            }

            // getInt defaults to 0, the same value as INVALID_APPWIDGET_ID, so a missing id falls
            // through to the lookup of all instances.
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            if (widgetId != 0) {
                return new int[] { widgetId };
            }
        }

        Context context = getApplicationContext();
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        return widgetIds;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Called by the system for each distinct adapter intent; the listener below reads the
        // widget id from that same intent.
        final WidgetRemoteViewsFactory factory =
                new WidgetRemoteViewsFactory(getApplicationContext(), intent);

        factory.setOnDataSetChangedListener(
                new IWidgetOnDataSetChangedListener<WidgetListItem>() {
                    @Override
                    public void onDataSetChanged(List<WidgetListItem> result) {
                        int appWidgetId = intent.getIntExtra(
                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID
                        );

                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            RemoteViews updateViews = getRemoteViews();
                            // A null or empty list shows the no-recommendations state.
                            if (result != null && result.size() > 0) {
                                configureRecommendedMediaView(updateViews, false);
                            } else {
                                configureRecommendedMediaView(updateViews, true);
                            }
                            // Pushes both the recommendation state and the end of loading to this
                            // one widget.
                            setStateLoading(updateViews, new int[] {appWidgetId}, false);
                        }
                        // Stops the service once the list is rebuilt, whether or not the widget id
                        // was valid.
                        stopSelf();
                    }
                }
        );
        return factory;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "WidgetUpdateService created!");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "WidgetUpdateService destroyed!");
        super.onDestroy();
    }
}
