/*
 * A Robolectric test of the password reminder screen, opened from the login screen's remind
 * button. remind types the address, clicks the button, blocks on the async task and drains the
 * main looper, then returns the latest dialog. The unknown address comes first: its error dialog
 * leaves the screen open, so the same activity is reused for the known address, whose success
 * dialog closes it.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.calvezo.app.R;
import com.calvezo.app.api.BackendCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A4: the reminder succeeds for a known e-mail and closes the screen; an unknown one shows the error. */
@RunWith(RobolectricTestRunner.class)
public class RemindActivityTest extends BackendCase {

    private static AlertDialog remind(RemindActivity activity, String email) throws Exception {
        ((EditText) activity.findViewById(R.id.remindform_email_text)).setText(email);
        activity.findViewById(R.id.remindform_remind_button).performClick();
        // get waits for the background request. The idle then runs the main-thread handling that
        // shows the dialog.
        activity.getAsyncTaskManager().getTask().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aKnownEmailGetsItsReminderAndAnUnknownOneTheError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginform_remind_button).performClick();
        RemindActivity activity = Robolectric.buildActivity(RemindActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        AlertDialog error = remind(activity, "nobody@calvezo.test");
        assertEquals(activity.getString(R.string.api_remind_error), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        AlertDialog sent = remind(activity, "demo@calvezo.test");
        assertEquals(activity.getString(R.string.api_remind_message), shadowOf(sent).getMessage().toString());
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
