package com.qualato.Heavy.Metal.Radio;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Empty a() override: the settings screen has no preference items.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	// No preferences are loaded.
	@Override
	public final void a() {
	}
}
