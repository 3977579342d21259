/*
 * Checks that tapping the login row of SubscriptionsActivity's drawer while logged in ends the
 * session both in the app and on the backend, and turns the row label from logout back to login.
 * The first test logs in with a command; the second logs in through LoginActivity with stay-logged
 * ticked. The second test then clears AccountHelper's cached mAuthSetting, so the next
 * LoginActivity reads the stored login again, which must keep the e-mail and hold an empty
 * password. settle and logOut draw the window while advancing the main looper in 16 ms steps,
 * since the drawer only moves as frames are drawn.
 */
package com.calvezo.app.fragment.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.BackendCase;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.util.AsyncTaskManager.Command.LocationCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.calvezo.app.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * A6: the drawer's Logout row logs out on the backend and in the app, and turns back into Login; the stored
 * login keeps its e-mail and loses its password.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerLogoutTest extends BackendCase {

    /**
     * The ListView only has children for visible rows, so the adapter position is shifted by the
     * first visible position; a row scrolled out of view gives a null child and the lookup throws.
     */
    private static String loginRowTitle(ListView drawer) {
        int position = ((DrawerAdapter) drawer.getAdapter()).getPositionById(R.id.drawer_item_login);
        TextView title = (TextView) drawer.getChildAt(position - drawer.getFirstVisiblePosition()).findViewById(R.id.title);
        return title.getText().toString();
    }

    /** Runs a second of frames: the drawer slides as it is drawn. */
    private static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // One bitmap the size of the decor view is reused for every frame; createBitmap rejects a
        // width or height of 0, so the window must already be laid out.
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each advance the clock by 960 ms.
        for (int i = 0; i < 60; i++) {
            decor.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void theLogoutRowLogsOutAndBecomesLoginAgain() throws Exception {
        // Logging in before the activity starts makes the drawer show the logout label from its
        // first draw.
        run(new LoginCommand("demo@calvezo.test", "demo123"));
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer).getView();
        settle(activity);
        assertEquals(activity.getString(R.string.activity_logout), loginRowTitle(drawer));

        logOut(activity, drawer);

        assertFalse(API.getInstance().isLoggedIn());
        // A backend call after logout is answered 401, so the session ended on the server and not
        // only in the app.
        assertEquals(401, ((HttpResponse) run(new LocationCommand("US", "Chicago"))).getResponseCode());
        assertEquals(activity.getString(R.string.activity_login), loginRowTitle(drawer));
    }

    /** Opens the drawer, taps its Logout row and waits until the user is logged out. */
    private static void logOut(SubscriptionsActivity activity, ListView drawer) throws Exception {
        PrefUtils.markDrawerLearned(activity); // no coach mark over the drawer
        activity.openDrawer();
        settle(activity);
        assertTrue(activity.isDrawerOpen());

        int position = ((DrawerAdapter) drawer.getAdapter()).getPositionById(R.id.drawer_item_login);
        // performItemClick takes the visible row view, its adapter position and an id of 0.
        drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position, 0);
        // Logout completes off the test thread, so the loop draws frames and sleeps 50 ms per
        // round until isLoggedIn turns false, giving up after 100 rounds; the caller's assertion
        // then reports a logout that never came.
        for (int i = 0; i < 100 && API.getInstance().isLoggedIn(); i++) {
            settle(activity);
            Thread.sleep(50);
        }
        // One more settle lets the row label refresh after the login state changes.
        settle(activity);
    }

    @Test
    public void afterLogoutTheNextStartStillOffersTheLastEmail() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginform_email_text)).setText("demo@calvezo.test");
        ((EditText) login.findViewById(R.id.loginform_password_text)).setText("demo123");
        ((CheckBox) login.findViewById(R.id.loginform_staylogged_checkbox)).setChecked(true);
        login.findViewById(R.id.loginform_login_button).performClick();
        // Waits for the login task the button started, then idles the main looper so its result is
        // delivered before the check.
        login.getAsyncTaskManager().getTask().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(API.getInstance().isLoggedIn());

        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        settle(activity);
        logOut(activity, (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer).getView());
        assertFalse(API.getInstance().isLoggedIn());

        // A new process reads the stored login from the file: the password is gone, the e-mail stays.
        ReflectionHelpers.setStaticField(AccountHelper.class, "mAuthSetting", null);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo@calvezo.test", ((EditText) login.findViewById(R.id.loginform_email_text)).getText().toString());
        // With the cache cleared above, getAuthSetting reads the stored login again.
        assertEquals("", AccountHelper.getAuthSetting(login).getPassword());
    }
}
