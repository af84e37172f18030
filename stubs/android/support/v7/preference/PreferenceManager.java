/*
 * Stand-in for preference-v7's PreferenceManager: the app reads its preferenceScreen field, which
 * the published version keeps private, and inflates through inflateFromResource without a
 * resource id. It hands on to the framework's preferences.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivorio.dev640835.app671516.R;

public class PreferenceManager {
    /** The current root screen. */
    public PreferenceScreen preferenceScreen;

    private final android.preference.PreferenceFragment fragment;

    PreferenceManager(android.preference.PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the app's preference screen (the resource id is folded into this call) and returns
     * its root.
     */
    public PreferenceScreen inflateFromResource(Context context, PreferenceScreen root) {
        // Context and root are ignored, whereas the library inflates the given resource and merges
        // it into root when one is passed.
        fragment.addPreferencesFromResource(R.xml.podcast_preferences);
        return new PreferenceScreen(fragment.getPreferenceScreen());
    }
}
