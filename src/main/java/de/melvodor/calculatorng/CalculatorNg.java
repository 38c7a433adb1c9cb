package de.melvodor.calculatorng;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/**
 * Hosts the calculator fragment and, on demand, the history fragment. On narrow layouts both share
 * fragment_container; wide layouts have a separate historySideFragment container.
 */
public class CalculatorNg extends ActionBarActivity implements
		BaseHistoryFragment.DataFromHistoryListener, CalculatorFragment.SavedToHistoryListener {
	CalculatorFragment mCalcFragment;
	HistoryFragment mHistFragment;
	private View histButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// change the theme for this activity before calling super.onCreate
		setTheme(PreferenceManager.getDefaultSharedPreferences(this).getInt(
				"appThemeId", R.style.CalcTheme));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculator_ng);

		if (findViewById(R.id.fragment_container) != null) {
			// On restore, the fragment manager has already re-added the calculator fragment, so it
			// is only looked up by tag. Adding a new one would stack a second copy.
			if (savedInstanceState != null) {
				mCalcFragment = (CalculatorFragment) getSupportFragmentManager()
						.findFragmentByTag("calcfragment");
			} else {
				mCalcFragment = new CalculatorFragment();
				// Intent extras, such as "widgetCalculation" from the widget's equals button,
				// reach the fragment as its arguments.
				mCalcFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction()
						.add(R.id.fragment_container, mCalcFragment, "calcfragment").commit();
			}
		} else {
			// on layout with larger widths
			mCalcFragment = (CalculatorFragment) getSupportFragmentManager()
					.findFragmentByTag("calcfragment");
		}

		// on rotation on layout with larger widths (fragment in backstack)
		if (findViewById(R.id.historySideFragment) != null) {
			if (savedInstanceState != null
					&& getSupportFragmentManager().findFragmentByTag("histFragment") != null) {
				getSupportFragmentManager().popBackStack();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add items to the action bar
		getMenuInflater().inflate(R.menu.activity_calculator_ng, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Marks the history item as handled. Settings and about return directly, while the rate
		// item falls through to the superclass result.
		boolean showHistory = false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent intentSettings = new Intent(this, Preferences.class);
			startActivity(intentSettings);
			return true;
		case R.id.menu_about:
			Intent intentAbout = new Intent(this, About.class);
			startActivity(intentAbout);
			return true;
		case R.id.menu_rate:
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.error_market_launch, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_history:
			showHistory = true;

			mHistFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag(
					"histFragment");
			if (mHistFragment == null) {
				mHistFragment = new HistoryFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_container, mHistFragment, "histFragment");
				ft.addToBackStack(null);
				ft.commit();

			} else {
				// A history fragment that exists but is not visible, e.g. after a rotation, is
				// rebuilt into fragment_container. A visible one is toggled off by popping it.
				if (!mHistFragment.isVisible())
					recreateFragmentInNewContainer(R.id.fragment_container);
				else
					getSupportFragmentManager().popBackStack();
			}
			break;
		}

		return showHistory || super.onOptionsItemSelected(item);
	}

	/**
	 * on layout with small widths (history was shown and rotation): recreate
	 * the listview fragment and put it into the fragment_container as calculator
	 * fragment was also recreated
	 */
	private void recreateFragmentInNewContainer(int containerResId) {
		// get a new fragment manager and begin a transaction
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// remove previous created fragment
		ft.remove(mHistFragment);

		// create a new instance from previous one
		Fragment newInstance = recreateFragment(mHistFragment);
		// Replace swaps out the calculator fragment; the back stack entry lets back bring it back.
		ft.replace(containerResId, newInstance, "histFragment");

		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * used to call the keypadClicked method to the fragment.
	 */
	public void keypadClicked(View view) {
		mCalcFragment.keypadClicked(view);
	}

	@Override
	public void onHistoryDataSelected(String data) {
		// remove the history fragment
		getSupportFragmentManager().popBackStackImmediate();
		
		// use the new expression to reevaluate / modify the current expression
		mCalcFragment.onHistoryDataSelected(data);
	}

	@Override
	public void removeHistoryFragment() {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onSavedToHistory() {
		// The view is looked up once and cached. It is null when the menu item is not shown in the
		// action bar, which the catch below absorbs.
		if (histButton == null)
			histButton = findViewById(R.id.menu_history);
		try {
			// Pressing and releasing gives brief visual feedback that the entry was saved.
			histButton.setPressed(true);
			histButton.setPressed(false);
		} catch (NullPointerException e) {
			// fail silently if history button not available (showAsAction)
		}
	}

	/**
	 * method for re-instantiating a fragment because of a change in the parent container
	 */
	private Fragment recreateFragment(Fragment f) {
		try {
			// The saved state carries the old fragment's state into the new instance. newInstance
			// needs a public no-argument constructor, otherwise a RuntimeException is thrown.
			Fragment.SavedState savedState = getSupportFragmentManager().saveFragmentInstanceState(f);

			Fragment newInstance = f.getClass().newInstance();
			newInstance.setInitialSavedState(savedState);

			return newInstance;
		} catch (Exception e) { // InstantiationException, IllegalAccessException
			throw new RuntimeException("Cannot reinstantiate fragment " + f.getClass().getName(), e);
		}
	}
}
