/*
 * Works the history screen on top of the calculator. The options menu toggles the history
 * fragment, a row click opens an action dialog whose items are picked by index, and the list
 * reloads from HistoryProvider through a loader. The loader queries off the main thread, so rows
 * polls until the list shows the expected rows or the attempts run out. Tests compare its return
 * value, so a timeout fails showing the rows actually seen.
 */
package de.melvodor.calculatorng;

import static de.melvodor.calculatorng.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTest {

	/** 12+3 and then 2×3, each with "=". */
	private void calculateTwice() {
		start();
		// = after each sum stores 12+3=15.0 and then 2×3=6.0. The 2 typed after the first =
		// replaces the selected result.
		press(btn1, btn2, btnPlus, btn3, btnCalculate, btn2, btnMultiplicate, btn3, btnCalculate);
	}

	private void toggleHistory() {
		shadowOf(activity).clickMenuItem(menu_history);
		idle();
	}

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The shown rows as "expression = result comment", once the history's loader has them. */
	private List<String> rows(String... expected) {
		List<String> rows = new ArrayList<>();
		// 250 tries 20 ms apart give the loader about 5 s; the loop stops as soon as the rows
		// match.
		for (int attempt = 0; attempt < 250 && !rows.equals(Arrays.asList(expected)); attempt++) {
			LockSupport.parkNanos(20_000_000L); // the loader queries on a background thread
			idle();
			rows.clear();
			ListView list = list();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// getView with no recycled view inflates a fresh row, so the rows are read from
				// the adapter even though the list was never laid out.
				View row = list.getAdapter().getView(i, null, list);
				// Only a visible comment view adds text; a hidden one means the entry has no
				// comment.
				String comment = row.findViewById(hr_comment).getVisibility() == View.VISIBLE
						? " " + ((TextView) row.findViewById(hr_comment)).getText() : "";
				rows.add(((TextView) row.findViewById(hr_expression)).getText() + " "
						+ ((TextView) row.findViewById(hr_result)).getText() + comment);
			}
		}
		return rows;
	}

	private AlertDialog action(int row, int which) {
		// The item click on the row's position and id opens that entry's action dialog; which is
		// the item index in that dialog.
		list().performItemClick(null, row, list().getAdapter().getItemId(row));
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void comment(int row, String text) {
		AlertDialog input = action(row, 0);
		((EditText) shadowOf(input).getView()).setText(text);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void historyMenuListsNewestFirstAndTogglesClosed() {
		calculateTwice();
		toggleHistory();
		// Newest first, since 2×3 was saved after 12+3.
		assertEquals(Arrays.asList("2×3 = 6.0", "12+3 = 15.0"), rows("2×3 = 6.0", "12+3 = 15.0"));
		toggleHistory();
		// Toggling again removes the fragment, and the calculator still shows the last result, 6.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("histFragment"));
		assertEquals("6", text(expression));
	}

	@Test
	public void searchNarrowsTheList() {
		calculateTwice();
		toggleHistory();
		rows("2×3 = 6.0", "12+3 = 15.0");
		SearchView search = (SearchView) MenuItemCompat.getActionView(
				shadowOf(activity).getOptionsMenu().findItem(menu_history_search));
		// The adapter's filter query is checked directly before any text is typed into the
		// SearchView.
		assertEquals(1, new HistoryAdapter(activity, null, 0).runQueryOnBackgroundThread("×").getCount());
		search.setQuery("×", false);
		assertEquals(Arrays.asList("2×3 = 6.0"), rows("2×3 = 6.0"));
		search.setQuery("15", false);
		assertEquals(Arrays.asList("12+3 = 15.0"), rows("12+3 = 15.0"));
		// With 15 in the search box, row 0 is 12+3, so the comment goes to that entry.
		comment(0, "sum");
		search.setQuery("su", false);
		assertEquals(Arrays.asList("12+3 = 15.0 sum"), rows("12+3 = 15.0 sum"));
		search.setQuery("", false);
		assertEquals(2, rows("2×3 = 6.0", "12+3 = 15.0 sum").size());
	}

	@Test
	public void commentActionSavesShowsAndRemovesComments() {
		calculateTwice();
		toggleHistory();
		rows("2×3 = 6.0", "12+3 = 15.0");
		comment(1, "sum");
		assertEquals(Arrays.asList("2×3 = 6.0", "12+3 = 15.0 sum"), rows("2×3 = 6.0", "12+3 = 15.0 sum"));
		// Reopening the comment action fills the field with the saved comment.
		assertEquals("sum", ((EditText) shadowOf(action(1, 0)).getView()).getText().toString());
		comment(1, "");
		assertEquals(Arrays.asList("2×3 = 6.0", "12+3 = 15.0"), rows("2×3 = 6.0", "12+3 = 15.0"));
	}

	@Test
	public void takeCopyShareAndDeleteActionsUseTheEntry() {
		calculateTwice();
		toggleHistory();
		rows("2×3 = 6.0", "12+3 = 15.0");
		// Item 1 takes the expression, and item 2 inserts the result at the cursor: after taking
		// 12+3, 6.0 from row 0 gives 12+36.0.
		action(1, 1);
		assertEquals("12+3", text(expression));
		toggleHistory();
		rows("2×3 = 6.0", "12+3 = 15.0");
		action(0, 2);
		assertEquals("12+36.0", text(expression));
		toggleHistory();
		rows("2×3 = 6.0", "12+3 = 15.0");
		// Item 4 copies expression=result, item 5 shares it with the comment in brackets, and item
		// 3 deletes.
		action(1, 4);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("12+3=15.0", clipboard.getText().toString());
		comment(1, "sum");
		action(1, 5);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("12+3=15.0 (sum)", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT));
		action(0, 3);
		assertEquals(Arrays.asList("12+3 = 15.0 sum"), rows("12+3 = 15.0 sum"));
		list().performItemClick(null, 0, list().getAdapter().getItemId(0));
		idle();
		controller.recreate(); // a rotation brings the dialog back over a new history fragment
		activity = controller.get();
		idle();
		// Item 3 on the restored dialog still deletes the entry it was opened for, the only one
		// left.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(0, history().size());
	}

	@Test
	public void takeResultReadsAnExponentAsTheSameNumber() {
		start();
		press(btn1, btn0, btnExp, btn2, btn0, btnCalculate, clearbutton);
		toggleHistory();
		// 10^20 is stored as the text 1.0E+20; taking it must read the E as an exponent, so the
		// result shows 1E20.
		rows("10^20 = 1.0E+20");
		action(0, 2);
		assertEquals("1.0E+20", text(expression));
		assertEquals("1E20", text(result));
	}

	@Test
	public void swipingARowDeletesIt() {
		calculateTwice();
		toggleHistory();
		rows("2×3 = 6.0", "12+3 = 15.0");
		ListView list = list();
		// Measured and laid out by hand so the rows get real widths for the half-width rule.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		float y = list.getChildAt(0).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// From x=10 the finger moves 90 px, past the touch slop, then on to 400. That is 390 px,
		// more than half of a 480 px wide row, so UP dismisses.
		for (float[] step : new float[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 100 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) step[0], step[1], y, 0));
		assertEquals(Arrays.asList("12+3 = 15.0"), rows("12+3 = 15.0"));
	}

	@Test
	public void clearHistoryOffersUncommentedAllAndCancel() {
		calculateTwice();
		toggleHistory();
		rows("2×3 = 6.0", "12+3 = 15.0");
		comment(1, "sum");
		shadowOf(activity).clickMenuItem(menu_history_delete);
		// Negative cancels, neutral deletes only uncommented entries, and positive deletes
		// everything and closes the history.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, history().size());
		shadowOf(activity).clickMenuItem(menu_history_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(Arrays.asList("12+3 = 15.0 sum"), rows("12+3 = 15.0 sum"));
		shadowOf(activity).clickMenuItem(menu_history_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, history().size());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("histFragment"));
	}
}
