/*
 * Runs the Application under set locale qualifiers and checks the static fields it fills in API
 * and the receivers it registers at start.
 */
package com.calvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvezo.app.api.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The Application fills API's identity fields and registers its receivers. */
@RunWith(RobolectricTestRunner.class)
public class CalveZoTVTest {

    @Test
    @Config(qualifiers = "fr-rFR")
    public void startFillsIdentityAndRegistersReceivers() {
        CalveZoTV app = (CalveZoTV) RuntimeEnvironment.getApplication();
        assertEquals(app, CalveZoTV.getInstance());
        // French comes first with English as a lower-weighted fallback, and the locale is language
        // and region in lower case, fr-FR becoming fr-fr.
        assertEquals("fr,en; q=0.5", API.androidDeviceLanguage);
        assertEquals("fr-fr", API.androidDeviceLocale);
        assertEquals(app.getString(R.string.api_url), API.androidApiUrl);
        assertEquals("com.calvezo.app", API.androidPackageName);
        assertTrue(API.getUserAgent().startsWith(API.androidApiBundleName + "/"));

        ShadowApplication shadow = org.robolectric.Shadows.shadowOf(app);
        assertTrue(shadow.hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(shadow.hasReceiverForIntent(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)));
        // The main looper must be idled for the broadcast to reach the screen-state receiver,
        // which then reports the screen as off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNotNull(app.getScreenStateReceiver());
        assertEquals(false, app.getScreenStateReceiver().isOn());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void englishIsSentAlone() {
        RuntimeEnvironment.getApplication();
        // With English as the device language no fallback is appended, and en-US becomes en-us.
        assertEquals("en", API.androidDeviceLanguage);
        assertEquals("en-us", API.androidDeviceLocale);
    }
}
