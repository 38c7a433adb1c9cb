/*
 * Shows the saved calculation history in a list and searches it. bindView reads the expression,
 * comment, result and datetime columns by name and fills the four text views of an inflated
 * history_row. It converts the stored timestamp to local time with the device time zone. getView
 * drops recycled rows tagged Boolean.TRUE so that newView inflates a new one.
 * runQueryOnBackgroundThread uses a FilterQueryProvider if one is set. Otherwise it queries the
 * history content provider with the context field, since that method gets no context of its own.
 */
package de.melvodor.calculatorng;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HistoryAdapter extends CursorAdapter implements Filterable {

    private Context context;

    public HistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.history_row, viewgroup, false);
        // runQueryOnBackgroundThread has no context parameter and reads this field, which the
        // constructor sets and each inflated row view sets again.
        this.context = context;

        return v;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {

        Object tag = null;
        if (convertview != null) tag = convertview.getTag();
        // A recycled view whose tag is Boolean.TRUE is passed on as null, so CursorAdapter.getView
        // calls newView and builds a fresh row instead of rebinding that one.
        return super.getView(position, (tag!=null && tag == Boolean.TRUE) ? null : convertview, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final String expression = cursor.getString(cursor.getColumnIndexOrThrow(HistoryOpenHelper.COLUMN_EXPRESSION));
        final String comment = cursor.getString(cursor.getColumnIndexOrThrow(HistoryOpenHelper.COLUMN_COMMENT));
        final String result = cursor.getString(cursor.getColumnIndexOrThrow(HistoryOpenHelper.COLUMN_RESULT));
        final String date = cursor.getString(cursor.getColumnIndexOrThrow(HistoryOpenHelper.COLUMN_DATETIME));

        TextView tv_expression = (TextView) view.findViewById(R.id.hr_expression);
        TextView tv_result = (TextView) view.findViewById(R.id.hr_result);
        TextView tv_date = (TextView) view.findViewById(R.id.hr_date);
        TextView tv_comment = (TextView) view.findViewById(R.id.hr_comment);
        tv_comment.setVisibility(View.GONE);
        // The comment view is shown only for a non-null, non-empty comment. Otherwise it stays
        // GONE, so the row takes no space for it.
        if (comment != null && comment.length() > 0)
            tv_comment.setVisibility(View.VISIBLE);

        // format date/time to appropriate locale
        Date dt = new Date();
        DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // If parsing fails, dt keeps the current time from new Date(), so the row shows the
            // moment it was bound.
            dt = iso8601Format.parse(date);
        } catch (ParseException e) {
            Log.d("", "Parsing ISO8601 datetime failed", e);
        }
        long when = dt.getTime();

        int flags = 0;
        flags |= DateUtils.FORMAT_SHOW_TIME;
        flags |= DateUtils.FORMAT_SHOW_DATE;
        flags |= DateUtils.FORMAT_SHOW_YEAR;
        flags |= DateUtils.FORMAT_ABBREV_MONTH;

        // SQLite's CURRENT_TIMESTAMP stores UTC text, but the parse reads it as local time. Adding
        // the local offset moves it back. Example at UTC+2: stored "12:00:00" parses to 10:00Z,
        // plus 2h gives 12:00Z, which is shown as 14:00 local.
        String finalDateTime = DateUtils.formatDateTime(context, when + TimeZone.getDefault().getOffset(when), flags);
        android.text.format.DateFormat.getDateFormat(context);

        // bind the data with views
        tv_expression.setText(expression);
        // The result column is REAL but is read as a string, so its SQLite text form is shown
        // after "= ".
        tv_result.setText("= " + result);
        tv_date.setText(finalDateTime);
        tv_comment.setText(comment);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        // Builds a WHERE clause with three placeholders, one each for comment, expression and
        // result. Any of them matching is enough.
        StringBuilder buffer = new StringBuilder();
        buffer.append(HistoryOpenHelper.COLUMN_COMMENT);
        buffer.append(" LIKE ? OR ");
        buffer.append(HistoryOpenHelper.COLUMN_EXPRESSION);
        buffer.append(" LIKE ? OR ");
        buffer.append(HistoryOpenHelper.COLUMN_RESULT);
        buffer.append(" LIKE ?");
        // The same pattern is bound to all three placeholders, so the constraint can match
        // anywhere in a field. For example "12" becomes "%12%" and matches "3×12".
        String[] args = new String[]{"%" + constraint + "%", "%" + constraint + "%", "%" + constraint + "%"};

        // A null projection returns every column. Sorting by datetime DESC puts the newest first,
        // because the fixed-width timestamp text sorts in time order.
        return context.getContentResolver().query(HistoryProvider.CONTENT_URI, null,
                buffer.toString(),
                args, HistoryOpenHelper.COLUMN_DATETIME + " DESC");
    }

}
