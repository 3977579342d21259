/*
 * OneShotExecutor runs an action on each call until the action succeeds, and after that skips it.
 * The success is recorded under the key so that a new executor on the same context also reports
 * the key as shot.
 */
package com.calvezo.oneshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** An action runs until it succeeds once, then never again, also for a new executor. */
@RunWith(RobolectricTestRunner.class)
public class OneShotExecutorTest {

    @Test
    public void runsUntilFirstSuccessThenNever() {
        final AtomicInteger runs = new AtomicInteger();
        final boolean[] fail = {true};
        Callable<Void> action = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                runs.incrementAndGet();
                if (fail[0]) {
                    throw new Exception("not yet");
                }
                return null;
            }
        };
        OneShotExecutor executor = new OneShotExecutor(RuntimeEnvironment.getApplication());
        // The first run throws, so execute returns false and nothing is recorded.
        assertFalse(executor.execute(action, "key"));
        fail[0] = false;
        // The action now succeeds, yet this call still returns false. The next call returns true
        // without running the action, which gives two runs in total.
        assertFalse(executor.execute(action, "key"));
        assertTrue(executor.execute(action, "key"));
        assertEquals(2, runs.get());
        // A new executor, asked with a null first argument, still finds the success under "key".
        assertTrue(new OneShotExecutor(RuntimeEnvironment.getApplication()).hasShot(null, "key"));
    }
}
