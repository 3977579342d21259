/*
 * Reuses the parent's action bar, Up handling and fragment setup, and overrides only the two hooks
 * to give the parental control title and its preferences fragment.
 */
package com.calvezo.app.activity.preferences;

import android.support.v4.app.Fragment;

import com.calvezo.app.R;
import com.calvezo.app.fragment.preferences.ParentalControlPreferencesFragment;

/**
 * Hosts the parental control preferences ({@link ParentalControlPreferencesFragment}).
 */
public class PreferencesParentalControlActivity extends PreferencesActivity {

    @Override
    protected int getTitleId() {
        return R.string.activity_preferences_parental_control;
    }

    @Override
    protected Fragment createFragment() {
        return new ParentalControlPreferencesFragment();
    }
}
