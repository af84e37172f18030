/*
 * Stand-in for preference-v7's ListPreference: wraps the framework's; getEntry() is the chosen entry.
 */
package android.support.v7.preference;

public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
