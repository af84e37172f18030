/*
 * Stand-in for preference-v7's PreferenceFragmentCompat: the app reaches into fields that the
 * published version keeps private (preferenceManager, styledContext, havePrefs, initDone,
 * handler), and its onCreatePreferences takes no arguments. It hands on to the framework's
 * android.preference.PreferenceFragment, which shows and binds the screen.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** The preference manager. */
    public PreferenceManager preferenceManager;
    /** The context the preferences are inflated with. */
    public Context styledContext;
    /** Whether a preference screen has been set. */
    public boolean havePrefs;
    /** Whether the fragment's view exists, so the screen can be bound. */
    public boolean initDone;
    /** Message 1 asks for the screen to be bound; the framework fragment binds it. */
    public final Handler handler = new Handler();

    /** Creates the preferences: called from onCreate. */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, whereas the library wraps it in the theme named by preferenceTheme
        // and throws when that attribute is missing.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager(this);
        onCreatePreferences();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDone = true;
    }

    public Preference findPreference(String key) {
        return Preference.wrap(super.findPreference(key));
    }
}
