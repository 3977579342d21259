/*
 * Runs the account commands through BackendCase.run against the backend server. It covers password
 * login and logout, token login, registration, password reminders, init with saved credentials,
 * and renewal of an expired session. Every test starts logged out with no session, and the
 * assertions read the current user from API.getInstance(). A failed command comes back either as
 * null or as a User flagged with an error, depending on the command.
 */
package com.calvezo.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.User;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.app.util.AsyncTaskManager.Command.FacebookLoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LoginCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.LogoutCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordingsListCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RemindCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.TVGuideCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

/** A1-A4, A6 and the session: the account commands against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountCommandsTest extends BackendCase {

    /** Counts the login changes the drawer is told of. */
    public static class Watcher {
        /**
         * Incremented once per AuthorizationChanged event. The test reads it directly since it is
         * package-visible.
         */
        int mChanges;

        public void onEvent(ApiEvent.AuthorizationChanged event) {
            mChanges++;
        }
    }

    @Test
    public void loginChecksThePasswordAndLogoutEndsIt() throws Exception {
        Watcher watcher = new Watcher();
        // Registering inside try and unregistering in finally means a failed assertion does not
        // leave this subscriber on the default EventBus for later tests.
        EventBus.getDefault().register(watcher);
        try {
            // A wrong password gives null and no change event, so the count reads 1 after the good
            // login and 2 after logout.
            assertNull(run(new LoginCommand("demo@calvezo.test", "wrong1")));
            assertFalse(API.getInstance().isLoggedIn());

            User user = (User) run(new LoginCommand("demo@calvezo.test", "demo123"));
            assertEquals("demo@calvezo.test", user.getEmail());
            assertTrue(user.isLocated());
            assertTrue(API.getInstance().isLoggedIn());
            assertTrue(API.getInstance().isSubscriber());
            assertEquals(1, watcher.mChanges);

            run(new LogoutCommand(mActivity));
            assertFalse(API.getInstance().isLoggedIn());
            assertEquals(2, watcher.mChanges);
        }
        finally {
            EventBus.getDefault().unregister(watcher);
        }
    }

    @Test
    public void facebookTokenLogsItsUserIn() throws Exception {
        // A known token logs in a user who, unlike the password user, is not located. An unknown
        // token gives null.
        User user = (User) run(new FacebookLoginCommand("fb-stand-in-token-1"));
        assertEquals("fb.user@calvezo.test", user.getEmail());
        assertFalse(user.isLocated());
        assertNull(run(new FacebookLoginCommand("unknown-token")));
    }

    @Test
    public void registerLogsInAndRefusesATakenEmail() throws Exception {
        String email = newEmail();
        User user = (User) run(new RegisterCommand(email, "secret1"));
        assertFalse(user.isError());
        assertEquals("secret1", user.getPlainPassword());
        assertEquals(email, API.getInstance().getUser().getEmail());

        // Clearing the user first lets the refused second registration show that nobody ends up
        // logged in.
        API.getInstance().setUser(null);
        User again = (User) run(new RegisterCommand(email, "secret2"));
        assertTrue(again.isError());
        // The server's error text is also the assertion message, so a failure shows what came
        // back.
        assertTrue(again.getError(), again.getError().contains("already registered"));
        assertFalse(API.getInstance().isLoggedIn());
    }

    @Test
    public void remindSucceedsOnlyForAKnownEmail() throws Exception {
        assertNotNull(run(new RemindCommand("demo@calvezo.test")));
        assertNull(run(new RemindCommand("nobody@calvezo.test")));
    }

    @Test
    public void initLogsAStayLoggedUserBackIn() throws Exception {
        // With the stay-logged flag true, init logs in with the saved credentials. With it false,
        // init still returns a result but leaves the user logged out.
        AccountHelper.setAuthSetting("demo@calvezo.test", "demo123", true);
        assertNotNull(run(new InitCommand(mActivity)));
        assertEquals("demo@calvezo.test", API.getInstance().getUser().getEmail());

        API.getInstance().setUser(null);
        AccountHelper.setAuthSetting("demo@calvezo.test", "demo123", false);
        assertNotNull(run(new InitCommand(mActivity)));
        assertFalse(API.getInstance().isLoggedIn());
    }

    @Test
    public void anExpiredSessionIsRenewedWithTheUserStillLoggedIn() throws Exception {
        run(new LoginCommand("demo@calvezo.test", "demo123"));
        String key = Session.getSession();
        // Expiring all server sessions makes the next command meet a dead key. The guide request
        // still succeeds, the stored key changes, and the user stays logged in for the recordings
        // request that follows.
        BackendServer.expireSessions();

        assertNotNull(run(new TVGuideCommand(1)));
        assertNotEquals(key, Session.getSession());
        assertTrue(API.getInstance().isLoggedIn());
        assertNotNull(run(new RecordingsListCommand()));
    }
}
