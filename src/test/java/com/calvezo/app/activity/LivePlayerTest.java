/*
 * Drives the live screen's player through quality switching, streams that fail, the end of free
 * viewing, the on-demand channel, Wi-Fi loss, ad providers and remote output routes. Each test
 * starts the screen with startLive from LiveCase. It then acts through channel taps, player
 * controls, dialog buttons and LiveScreen's clock and network switches. Finally it asserts on the
 * video helper, the latest dialog or toast, started intents, the log, or what BackendServer
 * recorded. The ad configuration set on BackendServer is put back in a finally block.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.media.MediaRouter;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.vod.VodBrowserActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.calvezo.view.QualitySwitcher;
import com.calvezo.view.TimeBar;
import com.google.android.gms.cast.StandInCastDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;
import host.LiveScreen;
import renderer.StandInRenderer;

/** What the live screen's player does, on the backend stand-in. */
public class LivePlayerTest extends LiveCase {

    @Test
    public void switchesQualityAndReportsABrokenChannel() throws Exception {
        startLive();
        // Group 3, row 0 is the channel whose stream path is kidsclub; the played URL and the
        // broken report below refer to it as channel 3.
        tapChannel(3, 0);
        // The streams are broken before the quality click, so the stream that click starts is
        // expected to fail and raise the alert waited for below.
        LiveScreen.breakStreams();
        control(QualitySwitcher.HIGH).performClick();
        // The switch shows twice: the played URL's quality parameter becomes high, and the stored
        // setting says high too.
        assertEquals("http://127.0.0.1:18080/streams/kidsclub/high.m3u8?quality=high", mActivity.getVideoHelper().getPlayedUrl().toString());
        assertTrue(API.getInstance().getSetting().isCurrentQualityHigh());
        waitUntil("the stream to break", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest alert is null until some dialog has been shown, hence the null check
                // before isShowing.
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        // The neutral button of the failure alert sends the broken-channel report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil("the report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The report is expected as channel id, quality and URL separated by spaces, here
                // 3, high and the high URL, and the user then sees the reported toast.
                return BackendServer.brokenReports().contains("3 high http://127.0.0.1:18080/streams/kidsclub/high.m3u8?quality=high")
                        && mActivity.getString(R.string.videoplayer_broken_channel_reported).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aStreamThatCannotBeOpenedShowsTheError() throws Exception {
        startLive();
        // Both quality URLs are made to throw the IOException when set as a data source, so
        // opening fails whichever quality the player picks.
        for (String quality : new String[] {"low", "high"}) {
            ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:18080/streams/kidsclub/"
                    + quality + ".m3u8?quality=" + quality), new IOException("unreachable"));
        }
        clickChannel(3, 0);
        waitUntil("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The error dialog is recognised by its title, not merely by being the latest
                // alert.
                return dialog != null && dialog.isShowing() && mActivity.getString(R.string.widget_videoview_error_title)
                        .equals(shadowOf(dialog).getTitle().toString());
            }
        });
    }

    @Test
    public void freeViewingEnds() throws Exception {
        startLive();
        tapChannel(2, 0);
        // Moves LiveScreen's clock on by 301000 ms with no interaction; the assertions require
        // free viewing to have ended by then.
        LiveScreen.idleFor(301000);
        assertFalse(mActivity.getVideoHelper().isPlaying());
        assertEquals(mActivity.getString(R.string.videoplayer_watchtimeout_expired),
                ((TextView) mActivity.findViewById(R.id.videoplayer_information_text)).getText().toString());
        // Ending free viewing also starts LoginActivity with needSubscription set to true.
        Intent login = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("needSubscription", false));
    }

    @Test
    public void theOnDemandChannelStopsThePlayerAndOpensOnDemand() throws Exception {
        startLive();
        assertTrue(mActivity.getVideoHelper().isPlaying());
        // Row 2 of group 3 is the on-demand entry, which is expected to open VodBrowserActivity
        // instead of playing.
        clickChannel(3, 2);
        // idle runs queued main-looper work before the started intent and the player state are
        // read.
        idle();
        Intent demand = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VodBrowserActivity.class.getName(), demand.getComponent().getClassName());
        assertFalse(mActivity.getVideoHelper().isPlaying());
    }

    @Test
    public void connectionLossAsksAndReconnectingGoesOn() throws Exception {
        startLive();
        assertTrue(mActivity.getVideoHelper().isPlaying());
        // While playing, a Wi-Fi loss must not bring up the connection dialog; the next block
        // checks the paused case.
        LiveScreen.setWifi(false);
        assertFalse("playback is not interrupted", connectionDialogShows());
        LiveScreen.setWifi(true);

        // Once paused, losing Wi-Fi shows the connection dialog, and Wi-Fi coming back hides it
        // again.
        control(R.id.play_pause_button).performClick();
        assertFalse(mActivity.getVideoHelper().isPlaying());
        LiveScreen.setWifi(false);
        assertTrue(connectionDialogShows());
        LiveScreen.setWifi(true);
        assertFalse(connectionDialogShows());

        LiveScreen.setWifi(false);
        // The negative button of the connection dialog cancels and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("cancel leaves", mActivity.isFinishing());
    }

    @Test
    public void backOnTheScreenWithoutConnectionReconnectingLeavesNoDialog() throws Exception {
        startLive();
        control(R.id.play_pause_button).performClick();
        // Pausing first makes the Wi-Fi loss raise the connection dialog before the lifecycle
        // round trip.
        LiveScreen.setWifi(false);
        // The screen goes off and on again while the dialog asks.
        mController.pause().stop().restart().resume();
        idle();
        LiveScreen.setWifi(true);
        // Checking every shown dialog, not just the latest, catches a connection dialog left
        // showing behind a later one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a connection dialog still shows", dialog instanceof AlertDialog && isConnectionDialog((AlertDialog) dialog));
        }
    }

    @Test
    public void videoAdProviderFollowsTheServersConfigs() throws Exception {
        // Both providers get a zone, so the log checks show which one the player actually uses on
        // the first channel.
        BackendServer.setAdConfig("smartclip", "smartclip-zone");
        BackendServer.setAdConfig("brightroll", "brightroll-zone");
        try {
            startLive();
            // The log is cleared before each tap so that logged only sees messages from that
            // channel's start.
            ShadowLog.clear();
            tapChannel(2, 0);
            assertTrue(logged("AdsSmartclipImpl: no ad served"));
            assertFalse(logged("AdsBrightrollImpl"));

            ShadowLog.clear();
            tapChannel(3, 0);
            // The channel at group 3, row 0 makes no ad request, so neither provider logs its
            // no-ad message.
            assertFalse("no ads on this channel", logged("no ad served"));
        }
        finally {
            // Empty zones put the ad configuration back for later tests, even when an assertion
            // above fails.
            BackendServer.setAdConfig("smartclip", "");
            BackendServer.setAdConfig("brightroll", "");
        }
    }

    @Test
    public void aChannelNotForTheTvPlaysOnThePhoneWhenTheUserSaysYes() throws Exception {
        startLive();
        // Selecting the renderer's route by its friendly name makes remote output the target
        // before the channel is clicked.
        selectRoute(StandInRenderer.FRIENDLY_NAME);
        // The service marks the channel as not to be played on a TV.
        CalveZoTV.getChannel(3).setUpnpEnabled(false);
        clickChannel(3, 0);
        waitUntil("the question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf keeps a dialog without a title from throwing; such a dialog
                // simply does not match.
                return latest != null && latest.isShowing()
                        && mActivity.getString(R.string.upnp_video_sharing).equals(String.valueOf(shadowOf(latest).getTitle()));
            }
        });
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Answering yes plays the channel on the phone rather than on the renderer.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilPlaying(3);
        assertFalse(mActivity.getVideoHelper().isPlayerRemote());
        // The question is still the latest alert, so no other dialog followed the answer.
        assertSame(question, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theTimeBarSeeksAMovieLibraryChannelOnTheChromecast() throws Exception {
        startLive();
        // Routing to the cast device makes the channel tapped next play remotely.
        selectRoute(StandInCastDevice.FRIENDLY_NAME);
        tapChannel(3, 1);
        assertTrue(mActivity.getVideoHelper().isPlayerRemote());
        LiveScreen.idleFor(2000); // the controls take the loading layer's place, and read position and length
        TimeBar bar = (TimeBar) control(R.id.timebar);
        // Dragging the thumb to three quarters of the bar's width asks for a seek to about 75% of
        // the media.
        dragThumb(bar, bar.getWidth() * 3 / 4);
        idle();
        long position = StandInCastDevice.getInstance().getMediaStatus().getStreamPosition();
        long length = StandInCastDevice.MEDIA_SECONDS * 1000;
        // The window from 2/3 to 5/6 of the length gives leeway around 3/4. If MEDIA_SECONDS were
        // 600, the length would be 600000 ms, and the position would have to lie between 400000
        // and 500000, around the 450000 aimed at.
        assertTrue("at " + position, position > length * 2 / 3 && position < length * 5 / 6);
    }

    /**
     * The latest alert is null when no alert has been shown yet in this test, which counts as no
     * connection dialog.
     */
    private boolean connectionDialogShows() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && isConnectionDialog(latest);
    }

    /**
     * A match needs the dialog to be showing and to have the Wi-Fi not-connected title; a missing
     * title becomes text that cannot match.
     */
    private boolean isConnectionDialog(AlertDialog dialog) {
        return dialog.isShowing()
                && mActivity.getString(R.string.wifi_notconnected_title).equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    /**
     * Selects every remote route with that name; when none matches, nothing is selected and the
     * current route stays.
     */
    private static void selectRoute(String name) {
        OutputDeviceManager manager = OutputDeviceManager.getInstance();
        for (MediaRouter.RouteInfo route : manager.getRemoteRoutes()) {
            if (route.getName().equals(name)) {
                manager.getMediaRouter().selectRoute(route);
            }
        }
        // idle runs the main-looper work that the route selection queued.
        idle();
    }

    /**
     * Does a substring match on the message of every log entry since the last ShadowLog.clear.
     * Tags are not looked at, so a class name is found only if it appears in the message text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
