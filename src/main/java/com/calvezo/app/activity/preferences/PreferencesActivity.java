/*
 * Shows a preferences page under the support action bar. onCreate turns on Up and sets the title
 * from getTitleId(), then puts the fragment from createFragment() over the whole content area.
 * Subclasses override only these two hooks, so every preferences page shares the same bar, Up
 * handling and fragment setup.
 */
package com.calvezo.app.activity.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.calvezo.app.R;
import com.calvezo.app.fragment.preferences.MainPreferencesFragment;

/**
 * Hosts the main preferences ({@link MainPreferencesFragment}) under an action bar whose Up
 * closes the screen.
 */
public class PreferencesActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getTitleId());
        }
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, createFragment())
                    .commit();
        }
    }

    /**
     * This hook is read only in onCreate, before the fragment is added.
     */
    protected int getTitleId() {
        return R.string.activity_preferences;
    }

    protected Fragment createFragment() {
        return new MainPreferencesFragment();
    }

    /**
     * Up is treated as a plain finish(), so it goes back the same way the Back key would.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
