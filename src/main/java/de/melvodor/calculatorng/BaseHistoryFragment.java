/*
 * Shows the calculator history held by HistoryProvider as a list, loaded through a CursorLoader
 * with newest rows first and optionally narrowed by search text. Tapping a row stores its id in
 * clickedItemId and opens HistoryActionDialog, whose callbacks read that row back by id to reuse,
 * copy, share, comment on or delete it. Text picked from a row, and the request to close the
 * history, go to the host activity through DataFromHistoryListener, which onAttach requires.
 * Single-row edits and deletes restart loader 0 so the list reloads; swiping a row deletes it on
 * API 12 and later.
 */
package de.melvodor.calculatorng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

public class BaseHistoryFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        HistoryActionDialog.HistoryActionDialogListener {
    /**
     * Contract the host activity must meet: onHistoryDataSelected receives text built by
     * getExpressionData, and removeHistoryFragment is called once the shown history has been
     * emptied.
     */
    public interface DataFromHistoryListener {
        public void onHistoryDataSelected(String data);

        public void removeHistoryFragment();
    }

    /**
     * Its cursor is set only by onLoadFinished and cleared by onLoaderReset.
     */
    CursorAdapter mAdapter;
    DataFromHistoryListener mCallback;
    /**
     * Id of the row that every action dialog callback reads or changes; set on each list click and
     * kept across recreation through the saved state.
     */
    private long clickedItemId;
    /**
     * Search text for the next query; null means unfiltered, and an empty search box sets it back
     * to null.
     */
    private String mFilterConstraint;
    private HistoryActionDialog dialog;
    /**
     * Kept so clearHistory opens no second confirmation while one is already showing.
     */
    private AlertDialog alertDialog;
    private SearchView searchView;

    @Override
    public void onAttach(Activity activity) {
        // Check if the activity implements the relevant callback interface and
        // if not, throw an exception.
        try {
            mCallback = (DataFromHistoryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DataFromHistoryListener");
        }
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_history, null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The menu asks with clearComments false, so the neutral button keeps rows that have a
        // comment.
        if (item.getItemId() == R.id.menu_history_delete) {
            clearHistory(false);
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored action dialog acts on the row that was clicked before the recreation.
        if (savedInstanceState != null)
            clickedItemId = savedInstanceState.getLong("clickedItemId");
        // Loader id 0 is the only loader here; each restartLoader below reuses it so the new query
        // replaces the old one.
        getLoaderManager().initLoader(0, null, this);
        // The adapter starts with no cursor and shows rows once onLoadFinished hands one over.
        mAdapter = new HistoryAdapter(getActivity(), null, 0);
        setListAdapter(mAdapter);
        setHasOptionsMenu(true);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;

        if (mFilterConstraint != null) {
            // The search text is URI-encoded and appended as a path segment, so "2+3" becomes
            // "2%2B3" after the filter URI.
            baseUri = Uri.withAppendedPath(HistoryProvider.CONTENT_FILTER_URI, Uri.encode(mFilterConstraint));
        } else {
            baseUri = HistoryProvider.CONTENT_URI;
        }

        // CursorAdapter needs the "_id" column to supply the row ids used by clicks and swipes.
        String[] HISTORY_PROJECTION = new String[]{
                "_id",
                "expression",
                "result",
                "datetime",
                "comment"
        };
        // Sorted by datetime descending, so the newest calculation is first.
        return new CursorLoader(getActivity(),
                baseUri,
                HISTORY_PROJECTION,
                null,
                null,
                "datetime DESC");
    }

    private void saveExpressionComment(String comment) {
        ContentResolver db = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        Uri uri = ContentUris.withAppendedId(HistoryProvider.CONTENT_URI, clickedItemId);
        // An empty comment is stored as SQL NULL, so the row matches the "comment is null"
        // selection in clearHistory and getExpressionData leaves it out of shared text.
        values.put("comment", comment.length() == 0 ? null : comment);

        db.update(uri, values, null, null);

        // Reloads the list so the edited comment shows.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void clearHistory(boolean clearComments) {
        if (alertDialog == null || !alertDialog.isShowing()) {
            // Dismisses any visible row action dialog before the confirmation appears.
            if (dialog != null && dialog.isVisible()) {
                dialog.dismiss();
            }

            // With clearComments true the selection is null, so the neutral button deletes every
            // row just like the "All" button.
            final String uncommentedSelection = clearComments ? null : "comment is null";

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.clearhistory);
            builder.setPositiveButton(R.string.all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes every row regardless of comment and then asks the host to remove the
                    // fragment, so no reload follows.
                    getActivity().getContentResolver().delete(HistoryProvider.CONTENT_URI, null, null);
                    mCallback.removeHistoryFragment();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            builder.setNeutralButton(R.string.uncommented, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Example: one shown uncommented row gives deleted 1 and closes the history;
                    // one shown row with a comment gives deleted 0 and the list stays.
                    int deleted = getActivity().getContentResolver().delete(HistoryProvider.CONTENT_URI, uncommentedSelection, null);
                    // The count comes from the cursor shown before this delete, so a single shown
                    // row closes the history only when a row was deleted.
                    if (getListAdapter().getCount() == 1 && deleted > 0) {
                        mCallback.removeHistoryFragment();
                    } else {
                        // Only redraws the current rows; no restartLoader is called on this path.
                        getListView().invalidateViews();
                    }
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which stays owned by the loader.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // clickedItemId is set right after show; the dialog only reads it when a button is pressed
        // later, and id is the row's _id value.
        dialog = HistoryActionDialog.newInstance(this);
        dialog.show(getFragmentManager(), null);
        clickedItemId = id;
    }

    /**
     * Reads one row by id and joins up to three columns: the first alone, the second after "=",
     * and a non-null third in parentheses, so "2+3", "5", "tax" gives "2+3=5 (tax)" and a null
     * comment gives "2+3=5". The row is expected to exist, since the first row is read without
     * checking moveToFirst.
     */
    private String getExpressionData(long id, String[] columns) {
        Uri uri = ContentUris.withAppendedId(HistoryProvider.CONTENT_URI, id);

        Cursor cursor = getActivity().getContentResolver().query(uri, columns, null, null, null);
        cursor.moveToFirst();
        String res = cursor.getString(0);
        if (columns.length >= 2) {
            res += "=" + cursor.getString(1);
        }
        if (columns.length == 3) {
            int pos = 2;
            if (!cursor.isNull(pos)) {
                res += " (" + cursor.getString(pos) + ")";
            }
        }
        cursor.close();

        return res;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a restored action dialog still targets the same row.
        outState.putLong("clickedItemId", clickedItemId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDialogCommentClick() {
        final EditText input = new EditText(getActivity());
        // With a single column the raw comment comes back, or null, which leaves the field empty.
        String comment = getExpressionData(clickedItemId, new String[]{"comment"});
        if (comment != null) {
            input.setText(comment);
            // Selecting the old text lets typing replace it at once.
            input.selectAll();
        }

        final AlertDialog.Builder inputAlert = new AlertDialog.Builder(getActivity());

        inputAlert.setTitle(R.string.hr_commentinput_title);
        inputAlert.setView(input);
        inputAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                saveExpressionComment(input.getText().toString());
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard that the dialog forces visible when it opens.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

            }
        });
        inputAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        final AlertDialog dialog = inputAlert.create();
        // Makes the soft keyboard appear as soon as the comment dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    @Override
    public void onDialogTakeExpressionClick() {
        // Sends only the raw expression to the host activity.
        String data = getExpressionData(clickedItemId, new String[]{"expression"});
        mCallback.onHistoryDataSelected(data);
    }

    @Override
    public void onDialogTakeResultClick() {
        String data = getExpressionData(clickedItemId, new String[]{"result"});
        mCallback.onHistoryDataSelected(data);
    }

    @Override
    public void onDialogCopyClick() {
        // Two columns give "expression=result", for example "2+3=5", with no comment.
        String expression = getExpressionData(clickedItemId, new String[]{
                "expression",
                "result"
        });
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        clipboard.setText(expression);
    }

    private void deleteItem(long itemId) {
        Uri uri = ContentUris.withAppendedId(HistoryProvider.CONTENT_URI, itemId);
        // Deletes the row by id, then reloads so the list drops it.
        getActivity().getContentResolver().delete(uri, null, null);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDialogDeleteClick() {
        deleteItem(clickedItemId);
    }

    @Override
    public void onDialogShareClick() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // Asking for all three columns adds the comment in parentheses when one is set.
        String extra = getExpressionData(clickedItemId, new String[]{
                "expression",
                "result",
                "comment"
        });

        share.putExtra(Intent.EXTRA_TEXT, extra);

        // The chooser lets the user pick the app that receives the plain text.
        startActivity(Intent.createChooser(share, getResources().getString(R.string.shareintent_title)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_history, menu);


        MenuItem searchMenuItem = menu.findItem(R.id.menu_history_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.findViewById(R.id.search_plate).setBackgroundResource(
                R.drawable.calctheme_edit_text_holo_dark);

        final BaseHistoryFragment fragment = this;


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView default; filtering already
                // follows each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Reload the history filtered by the current search text.
                mFilterConstraint = TextUtils.isEmpty(newText) ? null : newText;
                // The captured fragment is passed because this inside the listener is the
                // anonymous listener, not the loader callbacks.
                getLoaderManager().restartLoader(0, null, fragment);
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedinstanceState) {
        setListAdapter(null);
        setListAdapter(mAdapter);

        ListView _list = getListView();

        // Swipe-to-dismiss is set up only on API 12 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

            SwipeDismissListViewTouchListener touchListener =
                    new SwipeDismissListViewTouchListener(_list,
                            new SwipeDismissListViewTouchListener.DismissCallbacks() {

                                @Override
                                public boolean canDismiss(int position) {

                                    // Every row may be swiped away.
                                    return true;
                                }

                                @Override
                                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                    // Each dismissed position is turned into its row id through
                                    // mAdapter and deleted, with a reload after each one.
                                    for (int position : reverseSortedPositions) {
                                        deleteItem(mAdapter.getItemId(position));
                                    }
                                }
                            });
            _list.setOnTouchListener(touchListener);
            // The touch listener also receives the list's scroll events through its own scroll
            // listener.
            _list.setOnScrollListener(touchListener.makeScrollListener());
        }
        super.onActivityCreated(savedinstanceState);
    }
}
