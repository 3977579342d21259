package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.calvezo.app.R;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.BackendCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A1: email login; a wrong password shows the error, the right one logs in and closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendCase {

    private static void login(LoginActivity activity, String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.loginform_email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.loginform_password_text)).setText(password);
        Button login = (Button) activity.findViewById(R.id.loginform_login_button);
        assertTrue(login.isEnabled());
        login.performClick();
        activity.getAsyncTaskManager().getTask().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.loginform_login_button).isEnabled());

        login(activity, "demo@calvezo.test", "wrong1");
        assertFalse(API.getInstance().isLoggedIn());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.api_error_login_message),
                shadowOf(error).getMessage().toString());
        error.dismiss();

        login(activity, "demo@calvezo.test", "demo123");
        assertTrue(API.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.ACTIVITY_RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("logged", false));
        assertEquals("demo@calvezo.test", AccountHelper.getAuthSetting(activity).getLogin());
    }
}
