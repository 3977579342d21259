/*
 * Switches parental control on and off from one preference, whose title and summary flip to name
 * the next action. Enabling asks for a password in a dialog and hands it to the Settings model.
 * Disabling happens at once, without a password. The content filter list and the "don't allow"
 * category are usable only while the feature is on. The button's title also serves as the record
 * of the current state, so setSettingsEnabled must run after every change for isEnabled to answer
 * correctly.
 */
package com.calvezo.app.fragment.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.Settings;
import com.calvezo.util.Log;

public class ParentalControlPreferencesFragment extends PreferenceFragment {
    /**
     * isEnabled reads this button's title, so the button holds the on/off state as shown on
     * screen.
     */
    private Preference mEnablePreferenceButton;

    private ListPreference mContentFilterList;

    private PreferenceCategory mDontAllowCategory;

    private AlertDialog mPasswordDialog;


    private Preference.OnPreferenceClickListener mOnEnablePreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The current state comes from the button title, not from the Settings model.
            if (isEnabled()) {
                // currently enabled, than disable
                disableParentalControl();
            } else {
                // currently disabled, than enable
                showPasswordDialog();
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_parental_control);
        mEnablePreferenceButton = findPreference("pcEnableDisable");
        if (mEnablePreferenceButton != null) {
            mEnablePreferenceButton.setOnPreferenceClickListener(mOnEnablePreferenceClickListener);
        }

        // setSettingsEnabled uses these two lookups and the enable button without null checks, so
        // the XML must define all three keys.
        mContentFilterList = (ListPreference) findPreference("pcContentFilter");
        mDontAllowCategory = (PreferenceCategory) findPreference("pcDontAllowCategory");
        // by default set all settings disabled
        setSettingsEnabled(false);

        // and enable only if enabled in model
        if (Settings.getInstance().getParentalControl().isEnabled()) {
            // The stored model decides the starting state; a second call overwrites the defaults,
            // including the button title.
            setSettingsEnabled(true);
        }
    }

    private void enableParentalControl(String password) {
        // A null or empty password leaves the feature off and the button unchanged, and a toast
        // explains why. For example, pressing OK on a blank field shows the warning, and the title
        // still offers enabling.
        if (password != null && password.length() > 0) {
            Settings.getInstance().getParentalControl().enable(getActivity(), password);
            // Flipping the title here is what sends the next tap to disableParentalControl.
            setSettingsEnabled(true);
        } else {
            // if password is empty, show warning
            Toast.makeText(getActivity(),
                    R.string.parental_control_password_empty, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void disableParentalControl() {
        // The model is updated with the activity as context, and then the screen is switched back
        // to its off state.
        Settings.getInstance().getParentalControl().disable(getActivity());
        setSettingsEnabled(false);
    }

    private void setSettingsEnabled(boolean setEnabled) {
        mContentFilterList.setEnabled(setEnabled);
        mDontAllowCategory.setEnabled(setEnabled);

        // Title and summary describe the action the next tap will perform: while the feature is
        // on, they offer disabling.
        if (setEnabled) {
            mEnablePreferenceButton.setTitle(R.string.parental_control_disable);
            mEnablePreferenceButton.setSummary(R.string.parental_control_disable_summary);
        } else {
            mEnablePreferenceButton.setTitle(R.string.parental_control_enable);
            mEnablePreferenceButton.setSummary(R.string.parental_control_enable_summary);
        }
    }

    private boolean isEnabled() {
        String enableString = getResources().getString(R.string.parental_control_enable);
        // True whenever the title is anything other than the enable string, and false if the
        // button is missing. For example, after setSettingsEnabled(true) the title is the disable
        // string, so this returns true.
        return (mEnablePreferenceButton != null && !mEnablePreferenceButton.getTitle().toString().equals(enableString));
    }

    private void showPasswordDialog() {
        if (mPasswordDialog == null) {
            try {
                final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.parental_control_password_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.parental_control_enable);
                builder.setView(dialogView);

                // ok was pressed
                builder.setPositiveButton(R.string.buttons_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String password = getDialogPassword(dialogView);
                                // The reset runs after enabling, so the field is cleared whether
                                // or not the password was accepted.
                                enableParentalControl(password);
                                resetDialogPassword(dialogView);
                            }
                        });
                // cancel was pressed
                builder.setNegativeButton(R.string.buttons_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetDialogPassword(dialogView);
                            }
                        });
                
                mPasswordDialog = builder.create();
                
            } catch (Exception e) {
                Log.d("showPasswordDialog create: " + e.getMessage());
            }
        }

        // Every enable tap shows the cached dialog; it is built only on the first tap.
        try {
             mPasswordDialog.show();
        } catch (Exception e) {
            Log.d("showPasswordDialog show: " + e.getMessage());
       }
    }

    private void resetDialogPassword(View dialogView) {
        if (dialogView != null) {
            EditText editText = (EditText) dialogView.findViewById(R.id.parent_control_password_text);
            if (editText != null) {
                editText.setText("");
            }
        }
    }

    /**
     * Returns null without a view or field; otherwise returns the field's current text, which may
     * be empty.
     */
    private String getDialogPassword(View dialogView) {
        String password = null;
        if (dialogView != null) {
            EditText editText = (EditText) dialogView.findViewById(R.id.parent_control_password_text);
            if (editText != null) {
                password = editText.getText().toString();
            }
        }
        return password;
    }


}
