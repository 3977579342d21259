package android.support.v4.preference;

/**
 * Stand-in for the support-v4 {@code PreferenceFragment} the code names (it was never part of a
 * served support library): hands on to the served
 * {@code com.github.machinarius:preferencefragment}, a support-v4 fragment showing a preference
 * screen ({@code addPreferencesFromResource}, {@code findPreference}, clicks on preferences).
 */
public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
