package host;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Host part (Robolectric): the system's widget service and the home screen's widget host.
 * Robolectric ignores partial updates and never asks a collection's RemoteViewsService for data.
 * As on a device, this keeps each widget's views (a full update replaces them, a partial one is
 * merged in), applies each update to the home screen's view of the widget on the main thread,
 * connects a list given a remote adapter to the service's factory (onCreate, then
 * onDataSetChanged on a worker thread) and asks the factory again when the app says the data
 * changed. {@link #recreate} shows a widget anew from the views kept, as a restarted home screen
 * does.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    /**
     * The views the system keeps for each widget id, and the home screen's view of each widget.
     */
    private final Map<Integer, RemoteViews> mKept = new HashMap<Integer, RemoteViews>();
    private final Map<Integer, AppWidgetHostView> mHosts = new HashMap<Integer, AppWidgetHostView>();
    /**
     * The keys are weak, so lists from replaced views drop their factories.
     */
    private final Map<AbsListView, RemoteViewsService.RemoteViewsFactory> mLists =
            new WeakHashMap<AbsListView, RemoteViewsService.RemoteViewsFactory>();

    @Override
    public View getViewFor(int appWidgetId) {
        AppWidgetHostView host = mHosts.get(appWidgetId);
        // Until its first update shows, a widget falls back to Robolectric's view.
        return host != null ? host.getChildAt(0) : super.getViewFor(appWidgetId);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        update(appWidgetId, views, false);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        update(appWidgetId, views, true);
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(final int appWidgetId, final int viewId) {
        // Posted to the main thread, so the reload comes after update posts made earlier. A list
        // never connected to a factory is left as it is.
        onMain(new Runnable() {
            @Override
            public void run() {
                AbsListView list = (AbsListView) getViewFor(appWidgetId).findViewById(viewId);
                RemoteViewsService.RemoteViewsFactory factory = mLists.get(list);
                if (factory != null) {
                    load(list, factory);
                }
            }
        });
    }

    /** Shows the widget anew from the views the system keeps. */
    public void recreate(int appWidgetId) {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetHostView host = new AppWidgetHostView(context);
        // Needs a kept update for the widget. Its lists get new service and factory instances.
        host.addView(mKept.get(appWidgetId).apply(context, host));
        mHosts.put(appWidgetId, host);
        connectLists(host);
    }

    private void update(final int appWidgetId, RemoteViews views, final boolean partial) {
        // The system gets a copy, as through a binder.
        final RemoteViews update = new RemoteViews(views);
        onMain(new Runnable() {
            @Override
            public void run() {
                // A partial update that comes before any full one is kept as the whole.
                if (partial && mKept.containsKey(appWidgetId)) {
                    mKept.get(appWidgetId).mergeRemoteViews(update);
                } else {
                    mKept.put(appWidgetId, update);
                }
                if (!mHosts.containsKey(appWidgetId)) {
                    recreate(appWidgetId);
                } else {
                    View widget = getViewFor(appWidgetId);
                    // Only the update is reapplied onto the view shown, not the merged views.
                    update.reapply(widget.getContext(), widget);
                    // load swaps each connected list's adapter for a FactoryAdapter, so only lists
                    // given a new remote adapter by this update are connected here.
                    connectLists(widget);
                }
            }
        });
    }

    private void connectLists(View view) {
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() instanceof RemoteViewsAdapter) {
            AbsListView list = (AbsListView) view;
            Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
            RemoteViewsService service;
            try {
                // A new service for each list, built and created as the system would.
                service = (RemoteViewsService) Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class),
                        intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
            factory.onCreate();
            mLists.put(list, factory);
            load(list, factory);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                connectLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void load(final AbsListView list, final RemoteViewsService.RemoteViewsFactory factory) {
        // Each load has its own thread, because the factory may wait on the network. The adapter
        // is then set on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                factory.onDataSetChanged();
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        list.setAdapter(new FactoryAdapter(factory));
                    }
                });
            }
        }).start();
    }

    private static void onMain(Runnable runnable) {
        // Posts to the main looper keep their order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The rows of a factory, as the host's list shows them. */
    private static class FactoryAdapter extends BaseAdapter {
        private final RemoteViewsService.RemoteViewsFactory mFactory;

        FactoryAdapter(RemoteViewsService.RemoteViewsFactory factory) {
            mFactory = factory;
        }

        @Override
        public int getCount() {
            return mFactory.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mFactory.getViewAt(position);
        }

        @Override
        public long getItemId(int position) {
            return mFactory.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row is built anew on every call, and convertView is not reused.
            return mFactory.getViewAt(position).apply(parent.getContext(), parent);
        }
    }
}
