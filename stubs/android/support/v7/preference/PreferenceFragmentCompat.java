/*
 * Stand-in for preference-v7's PreferenceFragmentCompat: the app calls it through members no
 * published version has (the abstract a() in place of onCreatePreferences, the fields a_4, d_3,
 * b, c_3, e). It hands on to the framework's android.preference.PreferenceFragment, which shows
 * and binds the screen.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** The preference manager. */
    public PreferenceManager a_4;
    /** The context the preferences are inflated with. */
    public Context d_3;
    /** Whether a preference screen has been set. */
    public boolean b;
    /** Whether the fragment's view exists, so the screen can be bound. */
    public boolean c_3;
    /** Message 1 asks for the screen to be bound; the framework fragment binds it. */
    public final Handler e = new Handler();

    /** Creates the preferences: called from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager(this);
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c_3 = true;
    }

    public Preference findPreference(String key) {
        return Preference.wrap(super.findPreference(key));
    }
}
