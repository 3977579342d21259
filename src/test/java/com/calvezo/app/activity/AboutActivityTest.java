/*
 * Starts the About screen after a backend session has been set up, then checks its version text
 * and the homepage link.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.BackendCase;
import com.calvezo.app.util.AsyncTaskManager.Command.InitCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The About screen shows the app's version and the session's homepage, which a click opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends BackendCase {

    @Test
    public void showsTheVersionAndOpensTheHomepage() throws Exception {
        // Initializes against the backend before the screen is built, since the homepage shown
        // comes from that session.
        run(new InitCommand());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line is the app_title_about format filled with the app name and version 1.0.
        assertEquals(activity.getString(R.string.app_title_about, activity.getString(R.string.app_name), "1.0"),
                ((TextView) activity.findViewById(R.id.about_version_text)).getText().toString());
        TextView homepage = (TextView) activity.findViewById(R.id.about_homepage_link);
        assertEquals("127.0.0.1:18080", homepage.getText().toString());

        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Registers an activity that takes http view intents in the default category, so the
        // link's view intent has a target to resolve to.
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(browser, web);
        homepage.performClick();
        assertEquals("http://127.0.0.1:18080", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
