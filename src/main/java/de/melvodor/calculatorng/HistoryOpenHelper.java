/*
 * Defines the history table and the column names that HistoryAdapter reads. It opens a database
 * file named after the table, at schema version 1. onUpgrade drops and recreates the table, so
 * raising DB_VERSION erases all stored history.
 */
package de.melvodor.calculatorng;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryOpenHelper extends SQLiteOpenHelper {

    static final String _ID = "_id";
    static final String COLUMN_EXPRESSION = "expression";
    static final String COLUMN_RESULT = "result";
    static final String COLUMN_COMMENT = "comment";
    static final String COLUMN_DATETIME = "datetime";

    static final String HISTORY_TABLE_NAME =
            "history";

    /**
     * _id is the integer key that CursorAdapter needs. datetime defaults to SQLite's UTC
     * CURRENT_TIMESTAMP text "YYYY-MM-DD HH:MM:SS", the format HistoryAdapter parses.
     */
    private static final String HISTORY_TABLE_CREATE =
            "CREATE TABLE "+HISTORY_TABLE_NAME+" (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_EXPRESSION + " TEXT NOT NULL, " +
                COLUMN_RESULT + " REAL, " +
                COLUMN_DATETIME + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                COLUMN_COMMENT + " TEXT)";

    private static final int DB_VERSION = 1;

    public HistoryOpenHelper(Context context) {
        super(context, HISTORY_TABLE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The drop comes before the create, so onCreate also works when onUpgrade calls it on a
        // database that still has the table.
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE_NAME);
        db.execSQL(HISTORY_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE_NAME);
        onCreate(db);
    }
}
