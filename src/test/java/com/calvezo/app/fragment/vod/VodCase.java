package com.calvezo.app.fragment.vod;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvezo.app.api.BackendCase;
import com.calvezo.util.AndroidUtils;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import host.VodServiceBinding;

/**
 * Base of the VOD screen tests: the screens' SpiceManagers bind the VodService that
 * host.VodServiceBinding runs, which asks the backend stand-in.
 */
public abstract class VodCase extends BackendCase {

    protected interface Check {
        boolean met();
    }

    /**
     * Binds before the base class starts its screen: a bind that an earlier test's SpiceManager
     * thread makes late then gets the service too, not a connection without one.
     */
    @Before
    @Override
    public void loggedOut() {
        VodServiceBinding.bind(RuntimeEnvironment.getApplication());
        // A fresh process: the device type (phone here) is not yet cached from an earlier test's screen.
        ReflectionHelpers.setStaticField(AndroidUtils.class, "sDeviceType", null);
        super.loggedOut();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static void waitUntil(Check check) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (check.met()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
