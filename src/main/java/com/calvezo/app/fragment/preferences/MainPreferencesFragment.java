/*
 * Builds the main preferences screen from XML and attaches listeners to two entries. Small screens
 * hide the channel-list-only option unless it is already switched on. A Wi-Fi checker change is
 * forwarded to WifiStateReceiver at once. Tapping parental control opens
 * PreferencesParentalControlActivity directly when the feature is off; when it is on, a password
 * dialog appears first, and the activity opens only if the typed text equals the stored password.
 */
package com.calvezo.app.fragment.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.ScreenHelper;
import com.calvezo.app.Settings;
import com.calvezo.app.activity.preferences.PreferencesParentalControlActivity;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.util.Log;

/**
 * MainPreferencesFragment displays main CalveZo.TV preferences.
 * 
 */
public class MainPreferencesFragment extends PreferenceFragment {

    /**
     * Built on the first protected tap and reused for later taps, so its view and button listeners
     * last as long as the fragment.
     */
    private AlertDialog mPasswordDialog;

    private Preference.OnPreferenceClickListener mOnParentalControlClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // With parental control off there is nothing to guard, so the settings screen opens
            // without asking for a password.
            if (!Settings.getInstance().getParentalControl().isEnabled()) {
              startActivity(new Intent(getActivity(), PreferencesParentalControlActivity.class));
            } else {
                showPasswordDialog();
            }
            // Returning true marks the click as handled for either branch.
            return true;
        }
    };

    /**
     * The Application's one receiver reads the Wi-Fi checker only when made, so a change is handed on.
     */
    private Preference.OnPreferenceChangeListener mOnWifiCheckerChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            WifiStateReceiver.setCheckerEnabled((Boolean) newValue);
            // Returning true also lets the preference store the new value, so the saved setting
            // and the receiver agree.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Either lookup may return null, and the guard below then leaves the option in place.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferencescreen_main");
        Preference preference = findPreference("appOnlyChannelList");

        // remove channel list option on small screens unless it is enabled in settings
        if (preferenceScreen != null && preference != null
          && !ScreenHelper.isLargeScreen() && !Settings.getInstance().getApplication().isShowOnlyChannelsList()) {
            preferenceScreen.removePreference(preference);
        }
        findPreference("appWifiChecker").setOnPreferenceChangeListener(mOnWifiCheckerChangeListener);

        // The same variable is reused for the parental control entry, which the cast expects to be
        // a nested PreferenceScreen. The click listener decides whether the password check runs
        // before the settings screen opens.
        preferenceScreen = (PreferenceScreen) findPreference("appParentalControl");
        if (preferenceScreen != null) {
            preferenceScreen.setOnPreferenceClickListener(mOnParentalControlClickListener);
        }
    }

    private void showPasswordDialog() {
        if (mPasswordDialog == null) {
            try {
                // The view is inflated with no parent because the AlertDialog takes it as its
                // content. Both button listeners capture this same view, so the typed text is read
                // and cleared in one place.
                final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.parental_control_password_dialog, null);
                TextView titleText = (TextView) dialogView.findViewById(R.id.parent_control_password_title);
                if (titleText != null) {
                    titleText.setText(R.string.parental_control_password_input);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.activity_preferences_parental_control);
                builder.setView(dialogView);

                // ok was pressed
                builder.setPositiveButton(R.string.buttons_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String password = getDialogPassword(dialogView);
                                String savedPassword = Settings.getInstance().getParentalControl().getPassword();
                                // Null or empty input does nothing: no toast, no reset and no
                                // navigation, and the dialog simply closes.
                                if (password != null && password.length() > 0) {
                                    // The field is cleared before the comparison, so the next
                                    // showing starts empty whether or not the password matched.
                                    resetDialogPassword(dialogView);
                                    if (password.equals(savedPassword)) {
                                        startActivity(new Intent(getActivity(), PreferencesParentalControlActivity.class));
                                    } else {
                                        Toast.makeText(getActivity(),
                                                R.string.parental_control_password_wrong,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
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
                // Errors while building are only logged, and the dialog field stays null until a
                // later tap tries again.
                Log.d("showPasswordDialog create: " + e.getMessage());
            }
        }

        // Showing sits outside the creation block so that a dialog cached from an earlier tap is
        // reused.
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
     * Returns null when the view or field is missing; otherwise returns the field's current text,
     * which may be empty.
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
