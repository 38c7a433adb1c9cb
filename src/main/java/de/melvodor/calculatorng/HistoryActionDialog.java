package de.melvodor.calculatorng;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Dialog listing the history actions. A tapped item's index selects the listener call.
 */
public class HistoryActionDialog extends DialogFragment {

	/* The fragment that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface HistoryActionDialogListener {
		public void onDialogCommentClick();

		public void onDialogTakeExpressionClick();

		public void onDialogTakeResultClick();

		public void onDialogDeleteClick();

		public void onDialogCopyClick();

		public void onDialogShareClick();
	}

	// Use this instance of the interface to deliver action events
	HistoryActionDialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The target fragment is restored with the dialog, so a recreated dialog reaches the new host.
		mListener = (HistoryActionDialogListener) getTargetFragment();
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(R.array.historyActions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cases must follow the order of the entries in R.array.historyActions; any
				// other index is ignored.
				switch (which) {
				case 0:
					mListener.onDialogCommentClick();
					break;
				case 1:
					mListener.onDialogTakeExpressionClick();
					break;
				case 2:
					mListener.onDialogTakeResultClick();
					break;
				case 3:
					mListener.onDialogDeleteClick();
					break;
				case 4:
					mListener.onDialogCopyClick();
					break;
				case 5:
					mListener.onDialogShareClick();
					break;
				}
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * The fragment is set as the dialog's target fragment, which the fragment manager keeps and
	 * restores with the dialog.
	 */
	public static HistoryActionDialog newInstance(Fragment fragment) {
		// hook to the parent fragment (listener)
		try {
			// Check that the host is a HistoryActionDialogListener so we can send events to
			// it
			HistoryActionDialogListener listener = (HistoryActionDialogListener) fragment;
		} catch (ClassCastException e) {
			// The fragment doesn't implement the interface, throw exception
			throw new ClassCastException(fragment.toString()
					+ " must implement HistoryActionDialogListener");
		}

		// No arguments are set; the target fragment is the only link to the caller.
		HistoryActionDialog frag = new HistoryActionDialog();
		frag.setTargetFragment(fragment, 0);
		return frag;
	}
}
