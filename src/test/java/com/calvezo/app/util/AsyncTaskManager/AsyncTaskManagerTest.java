/*
 * Sets up a task whose command returns no result, hands it out with retainTask, and lets it finish
 * while no manager holds it. A second manager for the same activity takes it back with
 * handleRetainedTask. The listener must then hear of it once, the progress dialog must be hidden
 * and the manager must be idle.
 */
package com.calvezo.app.util.AsyncTaskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.calvezo.app.util.AsyncTaskManager.Command.ICommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A task kept across a configuration change, as MainActivity retains it and BaseActivity takes it back. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTaskManagerTest {

    @Test
    public void aTaskThatEndsWithoutAResultWhileKeptCompletesWhenTakenBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Task> completed = new ArrayList<Task>();
        OnTaskCompleteListener listener = new OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(Task task) {
                completed.add(task);
            }
        };
        AsyncTaskManager before = new AsyncTaskManager(activity, listener);
        before.setupTask(new Task(new ICommand() {
            @Override
            public Object run() {
                return null;
            }
        }));
        Task kept = (Task) before.retainTask();
        // Waits for the command to finish, so the task ends while it is retained.
        kept.get();
        // Runs whatever the finished task posted to the main looper before the task is taken back.
        ShadowLooper.idleMainLooper();

        AsyncTaskManager after = new AsyncTaskManager(activity, listener);
        after.handleRetainedTask(kept);
        assertFalse(after.getDialog().isShowing());
        assertEquals(Collections.singletonList(kept), completed);
        assertFalse(after.isWorking());
    }
}
