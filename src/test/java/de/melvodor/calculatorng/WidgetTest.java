/*
 * Tests the home-screen widget through Robolectric's widget manager shadow. Two instances of the
 * provider's layout are placed before each test. Keys are clicked on the rendered view of one
 * widget, and the looper is idled after every click so that the update is applied before the next
 * lookup. Each widget keeps its own expression and result, and the equals key starts the app with
 * that widget's text.
 */
package de.melvodor.calculatorng;

import static de.melvodor.calculatorng.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {
	private ShadowAppWidgetManager widgets;
	/**
	 * Widget ids returned by createWidget, used to address each instance separately.
	 */
	private int first;
	private int second;

	@Before
	public void placeTwoWidgets() {
		widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		first = widgets.createWidget(CalculatorNgAppWidgetProvider.class, R.layout.calcng_appwidget);
		second = widgets.createWidget(CalculatorNgAppWidgetProvider.class, R.layout.calcng_appwidget);
	}

	private void click(int widget, int... keys) {
		for (int key : keys) {
			widgets.getViewFor(widget).findViewById(key).performClick();
			// Runs the queued update so that the next click and read see the refreshed views.
			idle();
		}
	}

	private String shown(int widget, int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	@Test
	public void keysBuildEachWidgetsOwnExpressionWithLiveResult() {
		click(first, wdigit1, wdigit2, wmul, wdigit3);
		assertEquals("12×3", shown(first, wexpression));
		// The widget shows the raw double text "36.0", whereas the app shows "13".
		assertEquals("36.0", shown(first, wresult));
		assertEquals("", shown(second, wexpression));
		click(second, wdigit8, wbracket_open, wdigit5, wdigit0, wpercent, wbracket_close, wdiv, wdot, wdigit5);
		assertEquals("8(50%)÷.5", shown(second, wexpression));
		// 8×0.5÷0.5 = 8.
		assertEquals("8.0", shown(second, wresult));
		click(first, wdelete);
		assertEquals("12×", shown(first, wexpression));
		// An incomplete expression leaves the result empty.
		assertEquals("", shown(first, wresult));
		click(first, wclear);
		assertEquals("", shown(first, wexpression));
		// Once the expression is empty, the clear key is hidden.
		assertEquals(View.GONE, widgets.getViewFor(first).findViewById(wclear).getVisibility());
		assertEquals("8(50%)÷.5", shown(second, wexpression));
	}

	@Test
	public void equalsOpensTheAppWithTheWidgetsExpression() {
		click(first, wdigit1, wdigit2, wminus, wdigit3, wplus, wdigit4, wequal);
		// The intent fired by the equals key is handed to start, so the activity opens with the
		// widget's expression and result.
		start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("12-3+4", text(expression));
		assertEquals("13", text(result));
		press(btnMultiplicate, btn2);
		// A full stop and restart must keep the edited expression.
		controller.pause().stop().restart().start().resume();
		assertEquals("12-3+4×2", text(expression));
	}
}
