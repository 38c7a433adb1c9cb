/*
 * Calls HistoryProvider through the application's ContentResolver, with no activity involved.
 * Tests cover row URIs, the filter URI, the text form of results and the refusal of unknown paths.
 * The counts assume the table holds only the rows each test inserts.
 */
package de.melvodor.calculatorng;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri insert(String expression, String result, String comment) {
		ContentValues values = new ContentValues();
		values.put("expression", expression);
		values.put("result", result);
		values.put("comment", comment);
		// The result goes in as text; the provider's javadoc says the column is REAL.
		return resolver.insert(HistoryProvider.CONTENT_URI, values);
	}

	private int count(Uri uri, String selection) {
		Cursor c = resolver.query(uri, null, selection, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private int filtered(String text) {
		// Uri.encode keeps a slash or quote inside the one filter segment, so 7/8 still matches
		// the filter pattern and simply finds nothing.
		return count(Uri.withAppendedPath(HistoryProvider.CONTENT_FILTER_URI, Uri.encode(text)), null);
	}

	@Test
	public void rowUriReachesOneRowAndJoinsTheCallersSelection() {
		Uri first = insert("1+1", "2", null);
		Uri second = insert("2+2", "4", "four");
		// The second insert's id follows the first by one.
		assertEquals(ContentUris.parseId(first) + 1, ContentUris.parseId(second));
		assertEquals(1, count(second, null));
		// The caller's condition is joined to the id with AND, so a row that has a comment fails
		// it.
		assertEquals(0, count(second, "comment is null"));
		ContentValues values = new ContentValues();
		values.put("comment", "two");
		// Through a row URI, update touches only that row, and only if the caller's condition also
		// holds.
		assertEquals(1, resolver.update(first, values, "comment is null", null));
		assertEquals(0, resolver.update(second, values, "comment is null", null));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals(1, count(HistoryProvider.CONTENT_URI, null));
	}

	@Test
	public void filterMatchesCommentExpressionOrResultWithTheTextAsParameter() {
		insert("12+3", "15", "sum");
		insert("2×3", "6", null);
		assertEquals(1, filtered("su"));
		assertEquals(1, filtered("×"));
		assertEquals(1, filtered("15"));
		// 3 appears in both 12+3 and 2×3.
		assertEquals(2, filtered("3"));
		// The quoted text is bound as a LIKE value, so it matches no stored text instead of
		// widening the query.
		assertEquals(0, filtered("' OR 1=1 OR '"));
		assertEquals(0, filtered("7/8"));
	}

	@Test
	public void resultsKeepAllTheirDigits() {
		// All twelve 3s survive because the projection reads the REAL as SQLite's text, not
		// through getString's formatting.
		Cursor c = resolver.query(insert("1÷3", "0.333333333333", null), new String[] { "result" }, null, null, null);
		c.moveToFirst();
		assertEquals("0.333333333333", c.getString(0));
		c.close();
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUriIsRefused() {
		// x/y puts two segments after the table, which matches none of the three patterns.
		resolver.query(Uri.withAppendedPath(HistoryProvider.CONTENT_URI, "x/y"), null, null, null, null);
	}
}
