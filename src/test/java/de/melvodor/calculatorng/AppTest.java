/*
 * Base for the UI tests. start builds CalculatorNg through the full create-to-resume setup and
 * keeps controller and activity for the helpers, which look views up in that activity. Posted
 * main-thread work runs only when idle is called, so each helper that triggers work ends with it
 * before the test asserts. prefs and history read stored state straight from the default
 * preferences and the provider.
 */
package de.melvodor.calculatorng;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts CalculatorNg as the launcher does and works its keys. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Set by start; a later start replaces both without finishing the earlier activity.
	 */
	ActivityController<CalculatorNg> controller;
	CalculatorNg activity;

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app as the launcher does, through the manifest's launcher activity. */
	void start() {
		Context app = RuntimeEnvironment.getApplication();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	void start(Intent intent) {
		controller = Robolectric.buildActivity(CalculatorNg.class, intent).setup();
		activity = controller.get();
		idle();
	}

	void press(int... ids) {
		for (int id : ids) {
			// performClick runs the click listener directly, with no touch events; views are
			// looked up on each call, so the helpers follow the newest activity.
			activity.findViewById(id).performClick();
			idle();
		}
	}

	void longPress(int id) {
		activity.findViewById(id).performLongClick();
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	EditText expression() {
		return (EditText) activity.findViewById(R.id.expression);
	}

	/** The history's "expression=result" rows, newest first. */
	static List<String> history() {
		// The provider appends _ID DESC to this sort, so rows saved in the same second still come
		// newest first.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				HistoryProvider.CONTENT_URI, null, null, null, "datetime DESC");
		List<String> rows = new ArrayList<>();
		// result comes back as the REAL column's text, so 15 reads as 15.0.
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex("expression")) + "="
					+ c.getString(c.getColumnIndex("result")));
		c.close();
		return rows;
	}
}
