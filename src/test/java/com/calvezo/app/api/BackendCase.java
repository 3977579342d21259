package com.calvezo.app.api;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.Command.ICommand;
import com.calvezo.app.util.AsyncTaskManager.OnTaskCompleteListener;
import com.calvezo.app.util.AsyncTaskManager.Task;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Base of the tests against the backend stand-in: starts it, begins each test logged out with no
 * session, and runs commands as the screens do (a Task through the screen's AsyncTaskManager).
 */
public abstract class BackendCase {
    protected Activity mActivity;

    @BeforeClass
    public static void startBackend() {
        // Runs once per class, so server state carries over between tests; registrations therefore
        // use newEmail.
        BackendServer.start();
    }

    @Before
    public void loggedOut() {
        // API is a shared instance that outlives each test; clearing the user and session stops
        // one test's login from leaking into the next.
        API.getInstance().setUser(null);
        API.getInstance().resetSession();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the command in a Task and returns its result once the screen's listener was told.
     */
    protected Object run(ICommand command) throws Exception {
        // An array so the anonymous listener can store the task it is given.
        final Task[] completed = new Task[1];
        AsyncTaskManager manager = new AsyncTaskManager(mActivity, new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(Task task) {
                completed[0] = task;
            }
        });
        Task task = new Task(command);
        // The manager must accept the task, or get() would wait until the timeout.
        assertTrue(manager.setupTask(task));
        // Blocks for up to 20 s for the background result; a timeout fails the test.
        Object result = task.get(20, TimeUnit.SECONDS);
        // The completion listener runs on the main looper; idling delivers it before the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(task, completed[0]);
        return result;
    }

    /**
     * Waits for work handed to the main thread by a background loader.
     */
    protected static void idleUntil(boolean[] done) throws InterruptedException {
        // At most 200 × 50 ms = 10 s, idling the main looper on each pass so the loader's callback
        // can run.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    protected static String newEmail() {
        // nanoTime makes each address unique, so a registration never hits the "already
        // registered" refusal.
        return "user" + System.nanoTime() + "@calvezo.test";
    }
}
