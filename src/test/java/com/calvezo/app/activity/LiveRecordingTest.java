/*
 * Registers a fresh account and records 90 seconds of a live channel under a title, then checks
 * that the recording reached BackendServer. It then seeks back on the same channel through the
 * options menu, and checks that the player reopened the stream with an offset.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;

import com.calvezo.app.R;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;
import com.calvezo.app.widget.SeekTimebarView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;
import host.LiveScreen;

/**
 * Record part of a live channel, and seek back in it. Both read the wall clock, so the
 * classes that do run on Robolectric's clock (instrumented), which the test moves on.
 */
@Config(instrumentedPackages = {"com.calvezo.app.api.model", "com.calvezo.app.menu", "com.calvezo.view"})
public class LiveRecordingTest extends LiveCase {

    @Test
    public void recordsPartOfTheChannelAndSeeksBack() throws Exception {
        startLive();
        // System.nanoTime makes the email new on every run, so registration never meets an account
        // left by an earlier run.
        String email = "viewer" + System.nanoTime() + "@calvezo.test";
        assertNotNull(new RegisterCommand(email, "secret1").run());
        tapChannel(1, 0);

        control(R.id.record_button).performClick();
        // Moves the instrumented clock on 90 s between starting and stopping the recording.
        LiveScreen.idleFor(90000);
        control(R.id.record_button).performClick();
        // Stopping the recording opens the save dialog, where the title is typed before
        // confirming.
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.recordings_save_title_text)).setText("Evening news");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the recording", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.getString(R.string.recordings_recorded).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(BackendServer.recordingTitles(email).contains("Evening news"));

        Menu menu = shadowOf(mActivity).getOptionsMenu();
        // performIdentifierAction returns true only when the seek item exists and its action was
        // handled.
        assertTrue(menu.performIdentifierAction(R.id.menu_item_seek, 0));
        AlertDialog seek = ShadowAlertDialog.getLatestAlertDialog();
        // idle lets the seek dialog run its pending main-looper work before the timebar's width is
        // read for the drag.
        idle();
        SeekTimebarView bar = (SeekTimebarView) seek.findViewById(R.id.dialog_channel_seek_timebar);
        dragThumb(bar, bar.getWidth() * 2 / 3);
        seek.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilPlaying(1);
        String played = mActivity.getVideoHelper().getPlayedUrl().toString();
        // The replayed URL must be the low-quality news24 stream whose query ends in an offset
        // parameter made of digits.
        assertTrue(played, played.matches("http://127\\.0\\.0\\.1:18080/streams/news24/low\\.m3u8\\?[^?]*&offset=[0-9]+"));
    }
}
