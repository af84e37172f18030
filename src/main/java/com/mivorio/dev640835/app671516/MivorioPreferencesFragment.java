package com.mivorio.dev640835.app671516;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose onCreatePreferences override has an empty body.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(){}

}
