package com.qualato.Heavy.Metal.Radio;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Empty onCreatePreferences override: the settings screen has no preference items.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	// No preferences are loaded.
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
