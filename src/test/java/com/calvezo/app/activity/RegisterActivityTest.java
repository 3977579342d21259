/*
 * A Robolectric test of the register form, reached from the login screen's register button. fill
 * sets the three fields and reads the register button's state at once, so validation runs as the
 * text changes and puts its error on a field. register clicks the button, blocks on the async
 * task, and drains the main looper so its result dialog is on screen. The test then hands the
 * register screen's result back to the login screen, and finally tries the same e-mail again on a
 * logged-out session.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.BackendCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A3: the register form enforces the e-mail format, equal passwords and 6 characters; a good form
 * registers on the backend and the login screen ends logged in; a taken e-mail shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends BackendCase {

    private static EditText field(RegisterActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Fills the form and tells whether the register button is on; else the error is on the field. */
    private static boolean fill(RegisterActivity activity, String email, String password, String repeat) {
        field(activity, R.id.registerform_email_text).setText(email);
        field(activity, R.id.registerform_password_text).setText(password);
        field(activity, R.id.registerform_password_repeat_text).setText(repeat);
        // The button state is read straight after setText, so it reflects validation of exactly
        // these three values.
        return activity.findViewById(R.id.registerform_register_button).isEnabled();
    }

    private static AlertDialog register(RegisterActivity activity) throws Exception {
        activity.findViewById(R.id.registerform_register_button).performClick();
        // get blocks until the background registration ends. The idle that follows runs its
        // main-thread completion, which shows the dialog.
        activity.getAsyncTaskManager().getTask().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aGoodFormRegistersAndLogsInAndATakenEmailIsRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginform_register_button).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), open.getComponent().getClassName());
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, open).setup().get();

        String email = newEmail();
        // An address without "@" fails the format check while both passwords are valid.
        assertFalse(fill(activity, "user.calvezo.test", "secret1", "secret1"));
        assertEquals(activity.getString(R.string.validate_login_email_notvalid),
                field(activity, R.id.registerform_email_text).getError().toString());
        // A mismatch is reported on the first password field, not on the repeat field.
        assertFalse(fill(activity, email, "secret1", "secret2"));
        assertEquals(activity.getString(R.string.validate_register_password_different),
                field(activity, R.id.registerform_password_text).getError().toString());
        // "short" has five characters, one below the six required, so it fails even when both
        // fields match.
        assertFalse(fill(activity, email, "short", "short"));
        assertEquals(activity.getString(R.string.validate_register_password_small),
                field(activity, R.id.registerform_password_text).getError().toString());
        assertTrue(fill(activity, email, "secret1", "secret1"));

        AlertDialog done = register(activity);
        assertEquals(activity.getString(R.string.api_register_complete_message), shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Activities built separately are not linked, so the register screen's result is delivered
        // to the login screen by hand.
        shadowOf(login).receiveResult(open, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(email, API.getInstance().getUser().getEmail());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("logged", false));

        // The user is cleared so the second attempt runs logged out, and the final isLoggedIn
        // check only passes if the refusal did not log anyone in.
        API.getInstance().setUser(null);
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertTrue(fill(again, email, "secret2", "secret2"));
        AlertDialog error = register(again);
        assertTrue(shadowOf(error).getMessage().toString().contains("already registered"));
        assertFalse(again.isFinishing());
        assertFalse(API.getInstance().isLoggedIn());
    }
}
