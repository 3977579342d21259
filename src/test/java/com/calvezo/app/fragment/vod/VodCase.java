package com.calvezo.app.fragment.vod;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calvezo.app.api.BackendCase;
import com.calvezo.app.api.VodService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Base of the VOD screen tests: the screens' SpiceManagers bind to a VodService made here (the
 * host has no service binding of its own), which asks the backend stand-in.
 */
public abstract class VodCase extends BackendCase {

    protected interface Check {
        boolean met();
    }

    @Before
    public void bindVodService() {
        Application app = RuntimeEnvironment.getApplication();
        VodService service = Robolectric.buildService(VodService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VodService.class), service.onBind(new Intent(app, VodService.class)));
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
