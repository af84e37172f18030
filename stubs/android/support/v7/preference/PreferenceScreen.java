/*
 * Stand-in for preference-v7's PreferenceScreen: wraps the framework's root screen.
 */
package android.support.v7.preference;

public class PreferenceScreen extends Preference {

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
    }

    public Preference findPreference(String key) {
        return wrap(((android.preference.PreferenceScreen) preference).findPreference(key));
    }

    /** Called when this screen stops being the root; the framework screen needs nothing. */
    public void onDetached() {
    }
}
