package com.mivorio.dev627071.app635327;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Its only override, onCreatePreferences, has an empty body.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
