/*
 * Drives the main screen through the inherited start, press, longPress, text, history and prefs
 * helpers, and opens the secondary screens through the intents that the menu items start. The
 * settings check flips every checkbox away from its default, changes the shake sensitivity, and
 * then cycles the activity so that it rereads the preferences before the effects are tested. The
 * rate check runs twice: once where the store intent simply starts, and once where no activity can
 * handle it.
 */
package de.melvodor.calculatorng;

import static de.melvodor.calculatorng.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	@SuppressWarnings("deprecation")
	@Test
	public void settingsChangeWhatTheCalculatorDoes() {
		start();
		shadowOf(activity).clickMenuItem(menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		// Parallel to defaults: the index i pairs each key with the value it must hold before
		// being flipped.
		String[] keys = { "autosave", "saveinvalid", "thousandssep", "pref_bracesAutoClose", "pref_shake" };
		boolean[] defaults = { true, false, false, true, false };
		for (int i = 0; i < keys.length; i++) {
			CheckBoxPreference checkBox = (CheckBoxPreference) settings.findPreference(keys[i]);
			assertEquals(keys[i], defaults[i], checkBox.isChecked());
			checkBox.setChecked(!defaults[i]);
		}
		ListPreference sensitivity = (ListPreference) settings.findPreference("pref_shakeSensitivity");
		assertEquals("16", sensitivity.getValue());
		sensitivity.setValue("20");
		// Pausing and resuming is needed because the changed preferences are only checked after
		// the activity comes back.
		controller.pause().resume();
		press(btn1, btn2, btn3, btn4, btnMultiplicate, btn1, btn0, btn0, btn0);
		// With thousandssep on, 1234000 is grouped with spaces.
		assertEquals("1 234 000", text(result));
		press(btnPlus, btnCalculate);
		// With saveinvalid on, even the incomplete "1234×1000+" is stored, shown with its trailing
		// "=".
		assertEquals(Arrays.asList("1234×1000+="), history());
		longPress(btnDelete);
		// A long press on delete leaves the history entry in place.
		assertEquals(1, history().size());
		press(btnBracketOpen);
		// With auto-closing turned off, no ")" is added.
		assertEquals("(", text(expression));
		// ListPreference stores its value as a string, hence the parse.
		assertEquals(20, Integer.parseInt(prefs().getString("pref_shakeSensitivity", null)));
		assertTrue(prefs().getBoolean("pref_shake", false));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		start();
		shadowOf(activity).clickMenuItem(menu_about);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		// The first child of the content frame is the layout root; its first two children are the
		// name and version labels.
		ViewGroup content = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Calculator", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals("Version 0.1", ((TextView) content.getChildAt(1)).getText().toString());
	}

	@Test
	public void rateOpensTheStorePageOrSaysThereIsNoStore() {
		start();
		shadowOf(activity).clickMenuItem(menu_rate);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=de.melvodor.calculatorng"), store.getData());
		// From now on, startActivity fails when no activity resolves the intent, so the second
		// click shows the error toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(menu_rate);
		assertEquals(activity.getString(R.string.error_market_launch), ShadowToast.getTextOfLatestToast());
	}
}
