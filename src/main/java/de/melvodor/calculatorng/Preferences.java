/*
 * Activity that builds its whole screen from the preferences XML resource; the framework stores
 * each change, so it needs no code of its own.
 */
package de.melvodor.calculatorng;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It writes the default shared preferences that CalculatorFragment reads.
 */
public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
