/*
 * Logs in through LoginActivity against the backend of BackendCase. The login helper fills the
 * form, clicks, waits for the async task and runs the main looper. The tests then check API's
 * login state, any error dialog and the activity's result. The Facebook test runs InitCommand
 * first and polls until the activity sets a result.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvezo.app.R;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.BackendCase;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A1: email login; a wrong password shows the error, the right one logs in and closes the screen.
 * A2: Facebook login through the sign-in stand-in logs in as the Facebook user.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendCase {

    /**
     * Fills in email and password and clicks login. It then blocks on the login task's future and
     * idles the main looper, so what the task posts back has run before the caller asserts.
     */
    private static void login(LoginActivity activity, String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.loginform_email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.loginform_password_text)).setText(password);
        Button login = (Button) activity.findViewById(R.id.loginform_login_button);
        // The button must be enabled once both fields are filled; with empty fields it starts
        // disabled, as the first test checks.
        assertTrue(login.isEnabled());
        login.performClick();
        activity.getAsyncTaskManager().getTask().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With empty fields the login button starts disabled.
        assertFalse(activity.findViewById(R.id.loginform_login_button).isEnabled());

        // A wrong password leaves the user logged out and shows the login error message.
        login(activity, "demo@calvezo.test", "wrong1");
        assertFalse(API.getInstance().isLoggedIn());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.api_error_login_message),
                shadowOf(error).getMessage().toString());
        // Dismissing the error keeps it from staying on screen during the second attempt.
        error.dismiss();

        login(activity, "demo@calvezo.test", "demo123");
        // The right password logs in and finishes with ACTIVITY_RESULT_OK and the logged extra.
        // The email is also kept as the stored login.
        assertTrue(API.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.ACTIVITY_RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("logged", false));
        assertEquals("demo@calvezo.test", AccountHelper.getAuthSetting(activity).getLogin());
    }

    @Test
    public void facebookLoginLogsInAsTheFacebookUser() throws Exception {
        // InitCommand runs first, and after it the Facebook button holder is expected to be
        // visible.
        run(new InitCommand());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginform_login_facebook_button_holder).getVisibility());

        activity.findViewById(R.id.loginform_login_facebook_button).performClick();
        // Polls up to 200 times, 50 ms apart, about 10 s in all, idling the main looper until the
        // activity sets a result intent.
        for (int i = 0; i < 200 && shadowOf(activity).getResultIntent() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The logged-in user has the Facebook account's email, not the demo one.
        assertEquals("fb.user@calvezo.test", API.getInstance().getUser().getEmail());
        assertEquals(LoginActivity.ACTIVITY_RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("logged", false));
    }
}
