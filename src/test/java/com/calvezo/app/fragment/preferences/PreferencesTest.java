/*
 * Drives the preference screens, which each activity hosts as a PreferenceFragment in its content
 * view. On the main screen, the parental-control entry opens PreferencesParentalControlActivity
 * directly while control is off. Once a password is set, the entry asks for it in a dialog: a
 * wrong answer shows a toast and starts nothing, and the right one starts the activity. On the
 * parental-control screen, the button refuses an empty password with a toast and enables control
 * with a non-empty one, which also enables the filter preferences. A further click disables
 * control with no password typed.
 */
package com.calvezo.app.fragment.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

import com.calvezo.app.R;
import com.calvezo.app.Settings;
import com.calvezo.app.activity.preferences.PreferencesActivity;
import com.calvezo.app.activity.preferences.PreferencesParentalControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The preference screens, and parental control switched on and off with a password. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static PreferenceFragment fragment(ActionBarActivity activity) {
        return (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the preference's click listener directly, so a preference without one would throw a
     * NullPointerException; the looper is then idled so dialogs, toasts and started activities
     * appear.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    /** Types the password into the latest password dialog and presses OK. */
    private static void answerPassword(String password) {
        // Takes the latest dialog Robolectric recorded, so it must run right after the click that
        // opened that dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.parent_control_password_text)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainPreferencesShowTheirKeysAndGuardParentalControlWithThePassword() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragment preferences = fragment(activity);
        assertTrue(preferences instanceof MainPreferencesFragment);
        assertNotNull(preferences.findPreference("appWifiChecker"));
        // a normal screen shows the channel-list option only once it is on
        assertNull(preferences.findPreference("appOnlyChannelList"));

        Preference parentalControl = preferences.findPreference("appParentalControl");
        click(parentalControl);
        // getNextStartedActivity removes the intent it returns, so the later null check only sees
        // activities started after this point.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesParentalControlActivity.class.getName(), next.getComponent().getClassName());

        // The password is set directly here, without the dialog on the other screen.
        Settings.getInstance().getParentalControl().enable(activity, "1234");
        click(parentalControl);
        answerPassword("0000");
        // null: the wrong password started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.parental_control_password_wrong), ShadowToast.getTextOfLatestToast());
        click(parentalControl);
        answerPassword("1234");
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesParentalControlActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void parentalControlEnablesWithAPasswordRefusesAnEmptyOneAndDisables() {
        PreferencesParentalControlActivity activity =
                Robolectric.buildActivity(PreferencesParentalControlActivity.class).setup().get();
        PreferenceFragment preferences = fragment(activity);
        Preference button = preferences.findPreference("pcEnableDisable");
        Preference filter = preferences.findPreference("pcContentFilter");
        // With control off, the content filter starts disabled.
        assertFalse(filter.isEnabled());

        click(button);
        answerPassword("");
        assertEquals(activity.getString(R.string.parental_control_password_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.getInstance().getParentalControl().isEnabled());

        click(button);
        answerPassword("secret");
        assertTrue(Settings.getInstance().getParentalControl().isEnabled());
        assertEquals("secret", Settings.getInstance().getParentalControl().getPassword());
        assertTrue(filter.isEnabled());
        assertTrue(preferences.findPreference("pcFilterViolence").isEnabled());
        // Once control is on, the button's title switches to the disable label.
        assertEquals(activity.getString(R.string.parental_control_disable), button.getTitle().toString());

        click(button);
        assertFalse(Settings.getInstance().getParentalControl().isEnabled());
        assertFalse(filter.isEnabled());
        assertEquals(activity.getString(R.string.parental_control_enable), button.getTitle().toString());
    }
}
