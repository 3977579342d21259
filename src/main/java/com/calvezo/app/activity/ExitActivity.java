package com.calvezo.app.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * An empty activity performing a simple action of finishing self.
 */
public class ExitActivity extends Activity {

    /**
     * Closes immediately, so launching it with CLEAR_TASK empties the task.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
