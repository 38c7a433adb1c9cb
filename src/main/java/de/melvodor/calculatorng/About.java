/*
 * Activity that only inflates the about layout; it keeps no state and handles no input.
 */
package de.melvodor.calculatorng;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the app's name and version.
 */
public class About extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
