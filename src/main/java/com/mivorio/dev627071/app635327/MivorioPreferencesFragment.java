package com.mivorio.dev627071.app635327;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Its only override, a(), has an empty body.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void a() {}
}
