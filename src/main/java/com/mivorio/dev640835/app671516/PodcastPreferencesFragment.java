package com.mivorio.dev640835.app671516;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, once the preferenceManager field is set; otherwise it
     * throws.
     */
    @Override
    public final void onCreatePreferences() {
        if (this.preferenceManager == null) { // Throw exception if we're not initialized
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newRootPref =
                preferenceManager.inflateFromResource(styledContext, preferenceManager.preferenceScreen);
        PreferenceManager manager = preferenceManager;
        boolean changed;
        // A different screen replaces the current one, and onDetached() is called on the old one
        // first. Getting the same screen back changes nothing.
        if (newRootPref != manager.preferenceScreen) { // check that screen changed
            if (manager.preferenceScreen != null) {
                manager.preferenceScreen.onDetached();
            }
            manager.preferenceScreen = newRootPref; // set the new screen
            changed = true;
        } else {
            changed = false;
        }

        // Only a newly set, non-null screen posts message 1 to the handler.
        if (changed && newRootPref != null) {
            havePrefs = true;
            // Nothing is posted when message 1 is already queued, so repeated calls queue it at
            // most once.
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

        // This is the same key PodcastPreferences.getDefaultPlayerType reads. It must be a
        // ListPreference on this screen, because onResume dereferences it without a null check.
        playModePreference =
                (ListPreference) this.preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so changes are heard only while the fragment
        // is resumed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary(
                playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Preference pref = findPreference(key);

        // A key with no preference on this screen gives null and is ignored, as are preferences
        // that are not lists.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
