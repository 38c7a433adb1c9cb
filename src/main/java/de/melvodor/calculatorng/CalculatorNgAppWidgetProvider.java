/*
 * Runs a home-screen calculator widget whose current expression is stored per widget id in the
 * default shared preferences. Each key press arrives as a broadcast whose action is one of the
 * constants below and whose extras carry the widget id. onReceive edits the stored string, saves
 * it and redraws every instance through updateAppWidget. updateAppWidget shows the expression and
 * its evaluated result, then has setOnClickListeners bind fresh PendingIntents to every key. The
 * equals key opens the CalculatorNg activity instead, passing along the current expression.
 */
package de.melvodor.calculatorng;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class CalculatorNgAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Each constant is the broadcast action of one widget key; onReceive compares the incoming
	 * action with them to decide which character to append.
	 */
	public static final String DIGIT_0 = "de.melvodor.calculatorng.0";
	public static final String DIGIT_1 = "de.melvodor.calculatorng.1";
	public static final String DIGIT_2 = "de.melvodor.calculatorng.2";
	public static final String DIGIT_3 = "de.melvodor.calculatorng.3";
	public static final String DIGIT_4 = "de.melvodor.calculatorng.4";
	public static final String DIGIT_5 = "de.melvodor.calculatorng.5";
	public static final String DIGIT_6 = "de.melvodor.calculatorng.6";
	public static final String DIGIT_7 = "de.melvodor.calculatorng.7";
	public static final String DIGIT_8 = "de.melvodor.calculatorng.8";
	public static final String DIGIT_9 = "de.melvodor.calculatorng.9";
	public static final String DOT = "de.melvodor.calculatorng.dot";
	public static final String DIV = "de.melvodor.calculatorng.div";
	public static final String MUL = "de.melvodor.calculatorng.mul";
	public static final String MINUS = "de.melvodor.calculatorng.minus";
	public static final String PLUS = "de.melvodor.calculatorng.plus";
	public static final String EQUALS = "de.melvodor.calculatorng.equals";
	public static final String CLR = "de.melvodor.calculatorng.clear";
	public static final String DEL = "de.melvodor.calculatorng.delete";
	public static final String PERCENT = "de.melvodor.calculatorng.percent";
	/**
	 * Prefix of the preference key for a widget's expression; the widget id is appended, so widget
	 * 7 stores its text under this prefix followed by "7".
	 */
	public static final String PREFERENCE_WIDGET_PREAMBLE = "de.melvodor.calculatorng.CALC_WIDGET_VALUE_";
	public static final String BRACKET_OPEN = "de.melvodor.calculatorng.bracket_open";
	public static final String BRACKET_CLOSE = "de.melvodor.calculatorng.bracket_close";

	/**
	 * Returns the empty string for a widget id with nothing stored yet, so callers can append to
	 * or measure the result without a null check.
	 */
	private static String getValue(Context context, int appWidgetId) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				PREFERENCE_WIDGET_PREAMBLE + appWidgetId, "");
	}

	/**
	 * commit writes synchronously, so the stored value is in place before the redraw that follows
	 * it in onReceive.
	 */
	private static void setValue(Context context, int appWidgetId, String newValue) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PREFERENCE_WIDGET_PREAMBLE + appWidgetId, newValue).commit();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// There may be multiple widgets active, so update all of them
		for (int appWidgetID : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetID);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// callbacks are sent to this broadcast receiver

		String curValue;
		// Falls back to id 0 when the extra is absent, so such broadcasts read and write the key
		// that ends in "0".
		int appWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		curValue = getValue(context, appWidgetID);

		// An action that matches no key, such as the framework's update broadcast, leaves curValue
		// unchanged; it is saved again and every instance is redrawn before super.onReceive
		// dispatches it.
		if (intent.getAction().equals(DIGIT_0))
			curValue += "0";
		else if (intent.getAction().equals(DIGIT_1))
			curValue += "1";
		else if (intent.getAction().equals(DIGIT_2))
			curValue += "2";
		else if (intent.getAction().equals(DIGIT_3))
			curValue += "3";
		else if (intent.getAction().equals(DIGIT_4))
			curValue += "4";
		else if (intent.getAction().equals(DIGIT_5))
			curValue += "5";
		else if (intent.getAction().equals(DIGIT_6))
			curValue += "6";
		else if (intent.getAction().equals(DIGIT_7))
			curValue += "7";
		else if (intent.getAction().equals(DIGIT_8))
			curValue += "8";
		else if (intent.getAction().equals(DIGIT_9))
			curValue += "9";
		else if (intent.getAction().equals(DOT))
			curValue += ".";
		else if (intent.getAction().equals(PERCENT))
			curValue += "%";
		else if (intent.getAction().equals(BRACKET_OPEN))
			curValue += "(";
		else if (intent.getAction().equals(BRACKET_CLOSE))
			curValue += ")";
		else if (intent.getAction().equals(DIV))
			curValue += context.getResources().getString(R.string.operator_div);
		else if (intent.getAction().equals(MUL))
			curValue += context.getResources().getString(R.string.operator_mul);
		else if (intent.getAction().equals(MINUS))
			curValue += "-";
		else if (intent.getAction().equals(PLUS))
			curValue += "+";
		else if (intent.getAction().equals(EQUALS)) {
			// With an empty expression, equals returns before saving, redrawing or calling
			// super.onReceive. Otherwise it leaves the text unchanged and falls through to the
			// save and redraw.
			if (curValue.isEmpty())
				return;
		} else if (intent.getAction().equals(CLR)) {
			// Clearing leaves an empty string, and updateAppWidget then hides the clear key.
			curValue = "";
		} else if (intent.getAction().equals(DEL)) {
			// Removes the last character, so "12+" becomes "12"; on an empty expression the guard
			// keeps substring from getting a negative end index.
			if (curValue.length() > 0)
				curValue = curValue.substring(0, curValue.length() - 1);
		}
		
		// The value has to be stored before the redraw, because updateAppWidget reads the
		// expression back from preferences rather than taking curValue.
		setValue(context, appWidgetID, curValue);

		// reupdate all instances
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Every instance of this provider is redrawn, not only the one that was pressed, although
		// only the pressed widget's stored value changed.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
				CalculatorNgAppWidgetProvider.class));

		for (int instanceId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, instanceId);
		}

		// The returned string is not assigned to anything here; the displayed result comes from
		// updateAppWidget's own call.
		evaluateExpression(curValue);

		// Lets AppWidgetProvider route standard widget broadcasts, for example to onUpdate.
		super.onReceive(context, intent);
	}

	private String evaluateExpression(String expression) {
		MathExpression calc = new MathExpression();
		// The result is whatever MathExpression yields for this expression; when it is null the
		// method returns an empty string, and a value such as 3.0 is shown as "3.0" by
		// Double.toString.
		calc.updateExpression(expression, 0, 0);
		Double widgetResult = calc.getResult();

		if (widgetResult != null)
			return widgetResult.toString();
		else
			return "";
	}

	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calcng_appwidget);

		// update expression and result
		String widgetCalculation = getValue(context, appWidgetId);
		// Both text views are filled from the stored expression, so the result shown always
		// matches the expression shown.
		views.setTextViewText(R.id.wexpression, widgetCalculation);

		views.setTextViewText(R.id.wresult, evaluateExpression(widgetCalculation));
		// The clear key is visible only while the expression has at least one character.
		views.setViewVisibility(R.id.wclear, widgetCalculation.length() > 0 ? View.VISIBLE
				: View.GONE);

		// PendingIntents are rebuilt on every redraw so that the equals key's intent carries the
		// latest expression.
		setOnClickListeners(context, appWidgetId, views);

		// do not break upon updating the instance, but silently ignore the error
		try {
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} catch (Exception e) {
		}
	}

	/**
	 * attach click events to each view in the widget
	 */
	private void setOnClickListeners(Context context, int appWidgetId, RemoteViews views) {
		// Each key gets a copy of the intent with its own action, since a PendingIntent may keep the
		// very Intent object it was given (Robolectric's does). Because PendingIntents match on action
		// and request code but not on extras, the widget id is used as the request code so each
		// widget keeps its own id extra.
		Intent intent = new Intent(context, CalculatorNgAppWidgetProvider.class);
		// Every key intent below is copied from this one, so each inherits this widget id extra;
		// only the action differs.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Opening the app with a "widgetCalculation" extra lets CalculatorNg pass its extras on to
		// its CalculatorFragment as arguments.
		Intent intentApp = new Intent(context, CalculatorNg.class);
		String widgetCalculation = getValue(context, appWidgetId);
		// With an empty expression the extra is omitted rather than sent as an empty string.
		if (widgetCalculation.length() > 0)
			intentApp.putExtra("widgetCalculation", widgetCalculation);

		// The copy keeps the previous action until setAction replaces it, so each key ends up with
		// exactly its own action.
		intent = new Intent(intent).setAction(DIGIT_0);
		views.setOnClickPendingIntent(R.id.wdigit0, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_1);
		views.setOnClickPendingIntent(R.id.wdigit1, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_2);
		views.setOnClickPendingIntent(R.id.wdigit2, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_3);
		views.setOnClickPendingIntent(R.id.wdigit3, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_4);
		views.setOnClickPendingIntent(R.id.wdigit4, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_5);
		views.setOnClickPendingIntent(R.id.wdigit5, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_6);
		views.setOnClickPendingIntent(R.id.wdigit6, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_7);
		views.setOnClickPendingIntent(R.id.wdigit7, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_8);
		views.setOnClickPendingIntent(R.id.wdigit8, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DIGIT_9);
		views.setOnClickPendingIntent(R.id.wdigit9, PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0));
		intent = new Intent(intent).setAction(DOT);
		views.setOnClickPendingIntent(R.id.wdot,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		intent = new Intent(intent).setAction(DIV);
		views.setOnClickPendingIntent(R.id.wdiv,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		intent = new Intent(intent).setAction(MUL);
		views.setOnClickPendingIntent(R.id.wmul,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		intent = new Intent(intent).setAction(MINUS);
		views.setOnClickPendingIntent(R.id.wminus,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		intent = new Intent(intent).setAction(PLUS);
		views.setOnClickPendingIntent(R.id.wplus,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching activity PendingIntent,
		// so pressing equals hands over the expression current at the last redraw, not the one
		// from when the widget was first drawn.
		views.setOnClickPendingIntent(R.id.wequal,
				PendingIntent.getActivity(context, appWidgetId, intentApp,
						PendingIntent.FLAG_UPDATE_CURRENT));
		intent = new Intent(intent).setAction(CLR);
		views.setOnClickPendingIntent(R.id.wclear,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		intent = new Intent(intent).setAction(DEL);
		views.setOnClickPendingIntent(R.id.wdelete,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		intent = new Intent(intent).setAction(PERCENT);
		views.setOnClickPendingIntent(R.id.wpercent,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		intent = new Intent(intent).setAction(BRACKET_OPEN);
		views.setOnClickPendingIntent(R.id.wbracket_open,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
		intent = new Intent(intent).setAction(BRACKET_CLOSE);
		views.setOnClickPendingIntent(R.id.wbracket_close,
				PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
	}

}
