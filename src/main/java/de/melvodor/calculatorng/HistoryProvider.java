/*
 * Maps each URI to one of three kinds with uriMatcher. where and whereArgs then turn that kind
 * into an SQL condition with ? marks and the values bound to them, placed in front of any
 * selection and arguments the caller passed. query reads through the COLUMNS projection map and
 * adds the row id as a tiebreak to any sort. insert takes only the table URI, while update and
 * delete take all three kinds. All three writes notify CONTENT_URI, which every returned cursor
 * watches.
 */
package de.melvodor.calculatorng;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved calculations of HistoryOpenHelper's table. CONTENT_URI is every row, CONTENT_URI/id
 * one row and CONTENT_FILTER_URI/text the rows whose comment, expression or result contains the
 * text. Every change notifies CONTENT_URI, so the loaders of the history reload.
 */
public class HistoryProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY + "/"
			+ HistoryOpenHelper.HISTORY_TABLE_NAME);
	public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(CONTENT_URI, "filter");

	private static final int HISTORY = 1;
	private static final int HISTORY_ID = 2;
	private static final int HISTORY_FILTER = 3;
	/**
	 * NO_MATCH makes match return -1 for any other path, and where turns that into
	 * IllegalArgumentException. # accepts only digits and * exactly one path segment, so filter
	 * text must arrive encoded as a single segment.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(Constants.AUTHORITY, HistoryOpenHelper.HISTORY_TABLE_NAME, HISTORY);
		uriMatcher.addURI(Constants.AUTHORITY, HistoryOpenHelper.HISTORY_TABLE_NAME + "/#", HISTORY_ID);
		uriMatcher.addURI(Constants.AUTHORITY, HistoryOpenHelper.HISTORY_TABLE_NAME + "/filter/*",
				HISTORY_FILTER);
	}

	/**
	 * The columns that queries return. The result column is REAL, whose values getString would
	 * round to six digits ("%g"), so it comes as SQLite writes it as text, with the exponent's "e"
	 * as the "E" that the calculator reads, for example "5.0E-05".
	 */
	private static final Map<String, String> COLUMNS = new HashMap<String, String>();
	static {
		for (String column : new String[] { HistoryOpenHelper._ID, HistoryOpenHelper.COLUMN_EXPRESSION,
				HistoryOpenHelper.COLUMN_DATETIME, HistoryOpenHelper.COLUMN_COMMENT })
			COLUMNS.put(column, column);
		// The alias keeps the name result, so callers still find the column with getColumnIndex.
		COLUMNS.put(HistoryOpenHelper.COLUMN_RESULT, "REPLACE(CAST(" + HistoryOpenHelper.COLUMN_RESULT
				+ " AS TEXT), 'e', 'E') AS " + HistoryOpenHelper.COLUMN_RESULT);
	}

	private HistoryOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new HistoryOpenHelper(getContext());
		return true;
	}

	/**
	 * The URI's own condition, with ? for its values, joined to the caller's selection.
	 */
	private static String where(Uri uri, String selection) {
		String own;
		switch (uriMatcher.match(uri)) {
		case HISTORY:
			return selection;
		case HISTORY_ID:
			own = HistoryOpenHelper._ID + " = ?";
			break;
		case HISTORY_FILTER:
			own = HistoryOpenHelper.COLUMN_COMMENT + " LIKE ? OR " + HistoryOpenHelper.COLUMN_EXPRESSION
					+ " LIKE ? OR " + HistoryOpenHelper.COLUMN_RESULT + " LIKE ?";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The brackets stop the caller's condition from binding only to the last LIKE. Without
		// them, comment LIKE ? OR expression LIKE ? OR result LIKE ? AND (x) would let a row whose
		// comment matches pass whatever x says.
		return TextUtils.isEmpty(selection) ? own : "(" + own + ") AND (" + selection + ")";
	}

	/**
	 * The values for where's ? marks: the row's id or the filter text, then the caller's.
	 */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		String[] own;
		switch (uriMatcher.match(uri)) {
		case HISTORY_ID:
			own = new String[] { uri.getLastPathSegment() };
			break;
		case HISTORY_FILTER:
			// The last segment comes back decoded and is bound as a value, not spliced into SQL.
			// For su, each of the three marks gets %su%, and a % or _ in the text still acts as a
			// LIKE wildcard.
			String contains = "%" + uri.getLastPathSegment() + "%";
			own = new String[] { contains, contains, contains };
			break;
		default:
			return selectionArgs;
		}
		// Own values go first because where puts its own condition first, and ? marks bind in
		// order.
		if (selectionArgs == null)
			return own;
		String[] args = new String[own.length + selectionArgs.length];
		System.arraycopy(own, 0, args, 0, own.length);
		System.arraycopy(selectionArgs, 0, args, own.length, selectionArgs.length);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Rows saved within the same second share their datetime: the later one still comes
		// first when the history is sorted newest first.
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(HistoryOpenHelper.HISTORY_TABLE_NAME);
		builder.setProjectionMap(COLUMNS);
		// A null sortOrder leaves the order to SQLite; otherwise datetime DESC becomes datetime
		// DESC followed by _ID DESC.
		Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null,
				sortOrder == null ? null : sortOrder + ", " + HistoryOpenHelper._ID + " DESC");
		// Registered on CONTENT_URI whatever URI was queried, so a row or filter cursor also hears
		// every change.
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A row or filter URI is refused here, so every new row goes through the table URI.
		if (uriMatcher.match(uri) != HISTORY)
			throw new IllegalArgumentException("Unknown URI " + uri);
		long id = dbHelper.getWritableDatabase().insert(HistoryOpenHelper.HISTORY_TABLE_NAME, null,
				values);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// where runs before anything is written, so an unknown URI throws with no change and no
		// notification. A change is notified even when count is zero.
		int count = dbHelper.getWritableDatabase().update(HistoryOpenHelper.HISTORY_TABLE_NAME,
				values, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(HistoryOpenHelper.HISTORY_TABLE_NAME,
				where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
