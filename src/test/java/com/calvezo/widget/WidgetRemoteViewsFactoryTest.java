/*
 * Checks that WidgetRemoteViewsFactory, once created and refreshed, reports the loaded list to its
 * registered listener and builds one row per item with title and image filled in. BackendServer is
 * started first, then the factory runs onCreate and onDataSetChanged in that order before its rows
 * are read.
 */
package com.calvezo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import backend.BackendServer;

/**
 * The widget's list factory loads the recommendations and their images from the backend
 * stand-in, tells its listener, and builds one row per recommendation.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRemoteViewsFactoryTest {

    @BeforeClass
    public static void startBackend() {
        // Runs once for the whole class, before any test, so the factory's loads get answers.
        BackendServer.start();
    }

    @Test
    public void rowsShowTheRecommendations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final WidgetRemoteViewsFactory factory = new WidgetRemoteViewsFactory(app,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        // A one-slot array lets the anonymous listener store the list it is handed, since a
        // captured local must stay final.
        final Object[] told = new Object[1];
        factory.setOnDataSetChangedListener(new IWidgetOnDataSetChangedListener<WidgetListItem>() {
            @Override
            public void onDataSetChanged(List<WidgetListItem> result) {
                told[0] = result;
            }
        });
        factory.onCreate();
        // The refresh runs on a separate thread, as a widget host calls it off the main thread;
        // get() blocks until it ends and rethrows its failure wrapped in an ExecutionException.
        Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            @Override
            public Void call() {
                factory.onDataSetChanged();
                return null;
            }
        }).get();

        assertEquals(3, factory.getCount());
        assertEquals(3, ((List<?>) told[0]).size());
        // apply inflates the second row's RemoteViews into real views under a throwaway parent, so
        // its widgets can be looked up.
        View row = factory.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("Sport One", ((TextView) row.findViewById(R.id.recommendationTitle)).getText().toString());
        ImageView image = (ImageView) row.findViewById(R.id.recommendationImage);
        // The cast fails unless the image view holds a BitmapDrawable, so this proves the image
        // was loaded, not just the title.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
