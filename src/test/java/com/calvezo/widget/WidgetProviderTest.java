/*
 * Drives WidgetProvider and WidgetUpdateService under Robolectric, with a widget created through
 * the AppWidgetManager shadow and the service run by hand each time the provider starts it. Tests
 * feed the widget either from MainActivity playing channels through LiveScreen and StandInDlna, or
 * from media events posted to the default EventBus while LastWatchedMediaInfoListener is started.
 * They then read the last-watched record through MediaInfoManager and inspect the widget's views.
 * Waits idle the main looper in 100 ms steps so posted work runs, and fail after 300 attempts.
 * BackendServer is started once for the whole class.
 */
package com.calvezo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.LiveCase;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.statistics.events.MediaEvent;
import com.calvezo.app.statistics.lastwatched.LastWatchedMediaInfoListener;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.mediainfo.api.MediaInfoManager;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import backend.BackendServer;
import de.greenrobot.event.EventBus;
import host.LiveScreen;
import host.ShadowWidgetHost;
import host.StandInDlna;

/**
 * The home-screen widget as the provider and its update service build it, fed by what the
 * live screen's player reports.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    /**
     * A condition polled by waitUntil. It may throw, which aborts the wait.
     */
    private interface Check {
        boolean met() throws Exception;
    }

    @BeforeClass
    public static void startBackend() {
        // Started once before every test in the class and not stopped here.
        BackendServer.start();
    }

    /** The provider's last watched item is the channel, and the widget comes to show its title. */
    private static void assertWidgetShowsLastWatched(final int widget, String uri) throws Exception {
        // The request runs on its own single-thread executor while the test blocks on get().
        // Anything thrown there surfaces as an ExecutionException.
        LastWatchedMediaInfo watched = Executors.newSingleThreadExecutor().submit(new Callable<LastWatchedMediaInfo>() {
            @Override
            public LastWatchedMediaInfo call() {
                return new MediaInfoManager(RuntimeEnvironment.getApplication()).requestLastWatchedMediaInfo();
            }
        }).get();
        // The record must point to the expected channel. Its title is then the text the widget's
        // title view has to show.
        assertEquals(uri, watched.getAppResourceUri());
        final String title = watched.getTitle();
        waitUntil(new Check() {
            public boolean met() {
                return title.equals(((TextView) view(widget, R.id.lastWatchedMediaInfoTitle)).getText().toString());
            }
        });
    }

    @Test
    public void aChannelWatchedOnTheLiveScreenShowsOnTheWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // createWidget inflates widget_layout for the provider and returns the widget id. The
        // provider starts the update service, which runUpdateService then runs.
        final int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        runUpdateService();

        // A fresh process: earlier tests leave a renderer chosen as the output in the singleton.
        ReflectionHelpers.setStaticField(OutputDeviceManager.class, "mInstance", null);
        // The host's part: Wi-Fi, the app's UPnP service, and a player that knows the stand-in's streams.
        LiveScreen.setWifi(true);
        LiveScreen.openStreams();
        StandInDlna.start(app);
        try {
            ActivityController<MainActivity> controller = LiveScreen.start(new Intent(app, MainActivity.class));
            final MainActivity main = controller.get();
            LiveScreen.idleUntil(main, "the channel list", 20, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return main.getChannelHelper().isChannelListLoaded();
                }
            });
            // Channel 2 is played, and the record checked at the end must point to it.
            main.playChannel(2);
            LiveScreen.idleUntil(main, "the channel to play", 20, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return main.getVideoHelper().isPlaying();
                }
            });
            // Leaving the screen stops the player: the record is saved, then the widget refreshed.
            controller.pause().stop();
        } finally {
            StandInDlna.stop();
        }
        // The service the stop caused is started with a parameter list whose first entry asks for
        // the last-watched update.
        assertEquals(WidgetProvider.PARAM_UPDATE_LAST_WATCHED, runUpdateService().getStringArrayListExtra(
                WidgetProvider.EXTRA_UPDATE_PARAMS).get(0));

        assertWidgetShowsLastWatched(widget, "calvezo://channel/2");
        // Once a record exists, the last-watched image is shown.
        assertEquals(View.VISIBLE, view(widget, R.id.lastWatchedMediaImage).getVisibility());
    }

    @Test
    public void aSecondLiveScreenFromTheWidgetLeavesTheFirstOneTracking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        runUpdateService();
        LiveCase.freshProcess();
        try {
            // A channel plays; the user leaves the live screen for another screen.
            final ActivityController<MainActivity> first = LiveScreen.start(new Intent(Intent.ACTION_MAIN));
            playOn(first.get(), 1);
            first.pause().stop();
            // Runs the update caused by leaving the first screen, so the widget is refreshed
            // before its tap.
            runUpdateService();
            // The widget's tap opens a second live screen over it; back closes that one.
            view(widget, R.id.lastWatchedMediaImage).performClick();
            LiveScreen.start(shadowOf(app).getNextStartedActivity()).pause().stop().destroy();
            first.restart().start().resume();
            playOn(first.get(), 2);
            first.pause().stop();
        } finally {
            StandInDlna.stop();
        }
        runUpdateService();
        // Channel 2 was played on the first screen after the second was destroyed, so this record
        // proves the first screen still records what it plays.
        assertWidgetShowsLastWatched(widget, "calvezo://channel/2");
    }

    @Test
    public void aProgrammeDescriptionWithMarkupShowsAsTextOnTheWidget() throws Exception {
        final int widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(WidgetProvider.class, R.layout.widget_layout);
        runUpdateService();
        // The events the live screen's player posts for a channel whose programme on air has a
        // description in the guide's markup.
        long now = Session.getUserTime();
        // The guide item starts before now and ends after it, so it is the programme on air.
        TVGuide guide = new TVGuide();
        guide.addItem(new TVGuideItem("p1", 1, now - 600, now + 1200, "30", "Weather", "The <b>weather</b> for the week.", false));
        Channel channel = new Channel(1, 0, false, true, true, false, false, "News", "News 24", "news24",
                null, null, "http://127.0.0.1:18080/images/news24.png", "live", null, null);
        // The listener must be started to turn the events into a record. The finally block stops
        // it even when a post fails.
        LastWatchedMediaInfoListener.getInstance().start();
        try {
            // Open, start and stop are posted in the order a player reports them.
            EventBus.getDefault().post(new MediaEvent.MediaOpen.ChannelOpen(channel,
                    new ChannelInfo(1, "News", null, null, 0, true, false, 0, null, false, null, 0, guide)));
            EventBus.getDefault().post(new MediaEvent.MediaStart());
            EventBus.getDefault().post(new MediaEvent.MediaStop());
            runUpdateService();
        } finally {
            LastWatchedMediaInfoListener.getInstance().stop();
        }
        waitUntil(new Check() {
            public boolean met() {
                return "Weather".equals(((TextView) view(widget, R.id.lastWatchedMediaInfoTitle)).getText().toString());
            }
        });
        // The <b> tags are removed and only their text shows in the description view.
        assertEquals("The weather for the week.",
                ((TextView) view(widget, R.id.lastWatchedMediaInfoDescription)).getText().toString());
    }

    @Test
    public void theWidgetShowsRecommendationsAndARefreshKeepsTheButtonsClickAndTheList() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // A plain update has no parameter extra, so the list is null.
        assertNull(runUpdateService().getStringArrayListExtra(WidgetProvider.EXTRA_UPDATE_PARAMS));
        showsRecommendations(widget);

        // The refresh button's tap starts the service again, again without parameters.
        view(widget, R.id.widgetButtonRefresh).performClick();
        assertNull(runUpdateService().getStringArrayListExtra(WidgetProvider.EXTRA_UPDATE_PARAMS));
        showsRecommendations(widget);
        // The home screen restarts: it shows the widget from the views the system keeps.
        ((ShadowWidgetHost) Shadow.extract(manager)).recreate(widget);
        showsRecommendations(widget);
        // After the host recreates the widget, the refresh button must still start the service, or
        // runUpdateService times out.
        view(widget, R.id.widgetButtonRefresh).performClick();
        runUpdateService();
    }

    /**
     * Waits for the channel list, plays the channel, then waits until that channel's info is the
     * one playing. A channel still playing from earlier does not satisfy the wait.
     */
    private static void playOn(final MainActivity main, final int channel) throws Exception {
        LiveScreen.idleUntil(main, "the channel list", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getChannelHelper().isChannelListLoaded();
            }
        });
        main.playChannel(channel);
        LiveScreen.idleUntil(main, "channel " + channel + " to play", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getVideoHelper().isPlaying() && main.getVideoHelper().getChannelInfo().getId() == channel;
            }
        });
    }

    /**
     * Waits until the refresh button is visible and the list's adapter has three rows. Then row 1
     * must be titled "Sport One" and the no-recommendations text must be gone.
     */
    private static void showsRecommendations(final int widget) throws Exception {
        waitUntil(new Check() {
            public boolean met() {
                ListView list = (ListView) view(widget, R.id.recommendationsList);
                return view(widget, R.id.widgetButtonRefresh).getVisibility() == View.VISIBLE
                        && list.getAdapter() != null && list.getAdapter().getCount() == 3;
            }
        });
        ListView list = (ListView) view(widget, R.id.recommendationsList);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sport One", ((TextView) row.findViewById(R.id.recommendationTitle)).getText().toString());
        assertEquals(View.GONE, view(widget, R.id.txtNoRecommendationsAvailable).getVisibility());
    }

    /**
     * Looks up the id in the host view the shadow keeps for the widget. The lookup is repeated on
     * each call, so it sees the latest update.
     */
    private static View view(int widget, int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget).findViewById(id);
    }

    /** Runs the update service the provider started, as the system would, and returns its intent. */
    private static Intent runUpdateService() throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Check() {
            public boolean met() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (next != null && next.getComponent().getClassName().equals(WidgetUpdateService.class.getName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }
        });
        // Builds the service from that intent and calls onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(WidgetUpdateService.class, started[0]).create().startCommand(0, 1);
        return started[0];
    }

    /**
     * Each round idles the main looper by 100 ms so posted main-thread work runs, checks the
     * condition, then sleeps 50 ms of real time so background threads can progress. That gives 300
     * rounds before the wait fails.
     */
    private static void waitUntil(Check check) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (check.met()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
