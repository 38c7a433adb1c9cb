/*
 * Drives the calculator screen key by key and checks the expression field, the live result, the
 * status bar and what lands in preferences and history. Several tests call start again, or stop
 * and destroy first, to check that saved state comes back. The shake test builds the activity step
 * by step so that an accelerometer exists before the activity starts listening.
 */
package de.melvodor.calculatorng;

import static de.melvodor.calculatorng.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class CalculatorTest extends AppTest {

	@Test
	public void startRestoresExpressionAndDemonstratesTheSecondKeypad() {
		// The stored state places the cursor at 1, between 2 and +. No appStartsCounter is stored,
		// so the second keypad and the toast are expected.
		prefs().edit().putString("lastExpression", "2+3").putInt("selectionStart", 1)
				.putInt("selectionEnd", 1).commit();
		start();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("calcfragment"));
		assertEquals("2+3", text(expression));
		assertEquals(1, expression().getSelectionStart());
		assertEquals("5", text(result));
		ViewPager pager = (ViewPager) activity.findViewById(keypad_container);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.toast_explainswipe), ShadowToast.getTextOfLatestToast());
		// idleFor moves the paused clock on by 2 s, running the delayed return to the first
		// keypad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void restoredExpressionShowsClearAndCountsItsBracketsUnedited() {
		// The cursor at 3 sits before the only ')'. One bracket is still open, so the close key
		// inserts another instead of stepping over it.
		prefs().edit().putString("lastExpression", "((5)").putInt("selectionStart", 3)
				.putInt("selectionEnd", 3).commit();
		start();
		assertEquals(View.VISIBLE, activity.findViewById(clearbutton).getVisibility());
		press(btnBracketClose);
		assertEquals("((5))", text(expression));
		// The text is set directly and the app restarted; the clear key on the restored expression
		// must add nothing to the history.
		expression().setText("2+3");
		controller.pause().stop().destroy();
		start();
		press(clearbutton);
		assertEquals(Arrays.asList(), history());
	}

	@Test
	public void fourthStartShowsTheFirstKeypadWithoutToast() {
		// With three starts already counted, this one shows neither the second keypad nor the
		// toast.
		prefs().edit().putInt("appStartsCounter", 3).commit();
		start();
		assertEquals(0, ((ViewPager) activity.findViewById(keypad_container)).getCurrentItem());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void resultFollowsTypingAndGroupsThousandsWhenSet() {
		start();
		// 1234.5×2 is exactly 2469, so no decimals show.
		press(btn1, btn2, btn3, btn4, btnDecimalSeparator, btn5, btnMultiplicate, btn2);
		assertEquals("1234.5×2", text(expression));
		assertEquals("2469", text(result));
		// A trailing operator leaves the expression incomplete, and the result field goes blank
		// instead of keeping the old value.
		press(btnDivide);
		assertEquals("", text(result));
		// 1234.5×2÷3 is 823, minus 1 gives 822.
		press(btn3, btnMinus, btn1);
		assertEquals("822", text(result));
		// The setting is picked up on the next key press without a restart: 822+999 = 1821, shown
		// grouped.
		prefs().edit().putBoolean("thousandssep", true).commit();
		press(btnPlus, btn9, btn9, btn9);
		assertEquals("1 821", text(result));
	}

	@Test
	public void equalsTakesTheResultAsAnsAndSavesIt() {
		start();
		// After =, the result replaces the expression and is selected whole (0 to 2), so the next
		// digit replaces it. The history keeps the stored text 15.0.
		press(btn1, btn2, btnPlus, btn3, btnCalculate);
		assertEquals("15", text(expression));
		assertEquals(0, expression().getSelectionStart());
		assertEquals(2, expression().getSelectionEnd());
		assertEquals(Arrays.asList("12+3=15.0"), history());
		assertEquals("ANS=15.0", text(statusbar_ANS));
		// The status bar stays hidden while ANS is merely set; it shows once long-pressing =
		// inserts ANS.
		assertEquals(View.GONE, activity.findViewById(statusbar).getVisibility());
		longPress(btnCalculate);
		assertEquals("ANS", text(expression));
		assertEquals("15", text(result));
		assertEquals("ANS=15.0", text(statusbar_ANS));
		assertEquals(View.VISIBLE, activity.findViewById(statusbar).getVisibility());
	}

	@Test
	public void scientificKeysInsertTheirFunctions() {
		start();
		// keys and inserted are parallel arrays: key i pressed on an empty field must produce
		// inserted[i].
		int[] keys = { btnSin, btnCos, btnTan, btnAsin, btnAcos, btnAtan, btnLn, btnLg, btnLb, btnE,
				btnPi, btnRoot, btnCubeRoot, btnXRoot, btnSqr, btnCube, btnExp, btnFactorial, btnMOD,
				btnABS, btnNCr, btnNPr, btnPercent };
		String[] inserted = { "sin()", "cos()", "tan()", "asin()", "acos()", "atan()", "ln()", "lg()",
				"lb()", "e", "π", "√()", "³√()", "ⁿ√()", "^2", "^3", "^", "!", "MOD", "ABS()", "nCr",
				"nPr", "%" };
		for (int i = 0; i < keys.length; i++) {
			expression().setText("");
			press(keys[i]);
			assertEquals(inserted[i], text(expression));
		}
		expression().setText("2");
		expression().setSelection(1);
		// Long-pressing the power key inserts E, so 2E3 reads as 2000; a function typed right
		// after a number gets an implicit ×.
		longPress(btnExp);
		press(btn3);
		assertEquals("2000", text(result));
		press(btnSin);
		assertEquals("2E3×sin()", text(expression));
		// Hyp relabels the sin key as sinh, and sinh(0) = 0.
		press(btnToggleHyp);
		assertEquals("sinh", text(btnSin));
		expression().setText("");
		press(btnSin, btn0);
		assertEquals("sinh(0)", text(expression));
		assertEquals("0", text(result));
	}

	@Test
	public void trigModeKeyCyclesKeepsAndAppliesTheMode() {
		start();
		// In the default mode, sin(90) = 1, so that mode is degrees.
		press(btnSin, btn9, btn0);
		assertEquals("1", text(result));
		press(btnToggleTrigMode);
		assertEquals("RAD", text(btnToggleTrigMode));
		assertEquals("RAD", text(statusbar_DEG));
		assertEquals(View.VISIBLE, activity.findViewById(statusbar).getVisibility());
		// In RAD, this is the sine of 90 radians.
		assertEquals("0.893996663601", text(result));
		press(btnToggleTrigMode);
		assertEquals("GRAD", text(btnToggleTrigMode));
		// 90 grad is 81°, and sin 81° ≈ 0.987688340595.
		assertEquals("0.987688340595", text(result));
		// GRAD is stored as 2 at once, and the next start reads it back. One more press gives DEG,
		// which hides the status bar.
		assertEquals(2, prefs().getInt("trigMode", 0));
		start();
		assertEquals("GRAD", text(btnToggleTrigMode));
		press(btnToggleTrigMode);
		assertEquals("DEG", text(statusbar_DEG));
		assertEquals(View.GONE, activity.findViewById(statusbar).getVisibility());
	}

	@Test
	public void bracketsMultiplyCloseStepOverWrapAndAreColoured() {
		start();
		press(btn2, btnBracketOpen);
		assertEquals("2×()", text(expression));
		assertEquals(3, expression().getSelectionStart());
		press(btn3, btnBracketClose);
		assertEquals("2×(3)", text(expression));
		assertEquals(5, expression().getSelectionStart());
		assertEquals("6", text(result));
		EditText e = expression();
		ForegroundColorSpan[] spans = e.getText().getSpans(0, e.length(), ForegroundColorSpan.class);
		assertEquals(2, spans.length);
		assertEquals(2, Math.min(e.getText().getSpanStart(spans[0]), e.getText().getSpanStart(spans[1])));
		assertEquals(4, Math.max(e.getText().getSpanStart(spans[0]), e.getText().getSpanStart(spans[1])));
		e.setText("1+2");
		e.setSelection(2, 3);
		press(btnBracketOpen);
		assertEquals("1+(2)", text(expression));
		press(btnBracketClose);
		assertEquals("1+(2))", text(expression));
	}

	@Test
	public void deleteTakesTokensClearSavesAndUndoRestores() {
		start();
		press(btn1, btn2, btnPlus, btnSin, btn4, btn5);
		assertEquals("12+sin(45)", text(expression));
		press(btnDelete);
		assertEquals("12+sin(4)", text(expression));
		press(btnDelete, btnDelete);
		assertEquals("12+sin", text(expression));
		press(btnDelete, btn3);
		assertEquals("12+3", text(expression));
		longPress(btnDelete);
		assertEquals("", text(expression));
		assertEquals(Arrays.asList("12+3=15.0"), history());
		assertEquals(View.VISIBLE, activity.findViewById(undo_button).getVisibility());
		press(undo_button);
		assertEquals("12+3", text(expression));
		assertEquals(View.GONE, activity.findViewById(undo_button).getVisibility());
		press(clearbutton, btnDelete);
		assertEquals("", text(expression));
	}

	@Test
	public void memoryKeysAddSubtractRecallClearAndKeepTheValue() {
		start();
		// 5 added twice gives 10, minus 5 gives 5. The status text drops the decimals while MR
		// inserts 5.0.
		press(btn5, btnMPlus, btnMPlus);
		assertEquals("M=10", text(statusbar_M));
		press(btnMMinus);
		assertEquals("M=5", text(statusbar_M));
		expression().setText("");
		press(btnMR);
		assertEquals("5.0", text(expression));
		// The memory survives a new start; after MC the next start finds none.
		start();
		assertEquals("M=5", text(statusbar_M));
		press(btnMC);
		assertEquals("", text(statusbar_M));
		assertEquals(View.GONE, activity.findViewById(statusbar).getVisibility());
		start();
		assertEquals("", text(statusbar_M));
	}

	/**
	 * Event timestamps in nanoseconds, kept rising across shakes so the detector sees one
	 * continuous timeline.
	 */
	private long sensorTime;

	/** Accelerates the phone along x for 0.6 s. */
	private void shake(SensorManager sensorManager, Sensor sensor, float acceleration) {
		// 30 events 20 ms apart give 600 ms of samples.
		for (int i = 0; i < 30; i++)
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] { acceleration, 0, 0 })
					.setTimestamp(sensorTime += 20_000_000L).build());
		idle();
	}

	@Test
	public void shakeClearsAtTheChosenSensitivity() {
		// 10 is stored as the chosen sensitivity; the test expects the activity to have rewritten
		// it to 16 by the time it is running.
		prefs().edit().putBoolean("pref_shake", true).putString("pref_shakeSensitivity", "10").commit();
		// Created without starting, so the accelerometer can be added before resume registers the
		// activity's listener.
		controller = Robolectric.buildActivity(CalculatorNg.class).create();
		activity = controller.get();
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		controller.start().postCreate(null).resume().visible();
		idle();
		assertEquals("16", prefs().getString("pref_shakeSensitivity", null));
		press(btn7);
		// A 15 shake leaves the 7 in place; a 30 shake clears it and shows the first-shake toast.
		shake(sensorManager, accelerometer, 15);
		assertEquals("7", text(expression));
		shake(sensorManager, accelerometer, 30);
		assertEquals("", text(expression));
		assertEquals(activity.getString(R.string.toast_firstshake), ShadowToast.getTextOfLatestToast());
		// Pause then resume must leave exactly one listener, not a second registration; pause
		// alone removes it.
		controller.pause().resume();
		assertEquals(1, shadowOf(sensorManager).getListeners().size());
		controller.pause();
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}

	@Test
	public void expressionAndCursorComeBackAfterStop() {
		start();
		press(btn4, btn2);
		// The cursor between 4 and 2 must survive destroy and a new start.
		expression().setSelection(1);
		controller.pause().stop().destroy();
		start();
		assertEquals("42", text(expression));
		assertEquals(1, expression().getSelectionStart());
	}
}
