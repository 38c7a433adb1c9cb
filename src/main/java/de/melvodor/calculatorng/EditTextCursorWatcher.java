package de.melvodor.calculatorng;

import android.content.Context;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that colors enclosing parentheses when the cursor is close to it.
 */

public class EditTextCursorWatcher extends EditText {

	public EditTextCursorWatcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextCursorWatcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextCursorWatcher(Context context) {
		super(context);
	}

	/**
	 * Removes every ForegroundColorSpan in the text, not only the bracket highlights.
	 */
	private void removeSpans() {
		ForegroundColorSpan[] toRemoveSpans = getText().getSpans(0, getText().length(),
				ForegroundColorSpan.class);

		for (int n = 0; n < toRemoveSpans.length; n++) {
			getText().removeSpan(toRemoveSpans[n]);
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		// Only a plain cursor is handled, not a selection range; fewer than two characters cannot
		// hold a pair. Old highlights are cleared first.
		if (selStart == selEnd && length() >= 2) {
			removeSpans();

			// find corresponding bracket
			colorBrackets(selStart, selEnd);
		}
	}

	/**
	 * Finds the closing bracket that correctly pairs the open bracket
	 * right before the pos given in the current expression.
	 * 
	 * @param posOpenBracket
	 *            the (0-based) index right after an expression's
	 *            opening parenthesis ('(').
	 * @return the (0-based) index of the closing parenthesis, or -1 if there is
	 *         no matching parenthesis in the given expression.
	 */
	private int findCorrespondingClose(int posOpenBracket) {
		// The count starts at 1 for the bracket just before the position. E.g. "(2*(3))" with
		// position 1 returns 6.
		int bracketcount = 1;
		Editable expr = getText();
		for (int i = posOpenBracket; i < expr.length(); i++) {
			if (expr.charAt(i) == '(')
				bracketcount++;
			if (expr.charAt(i) == ')')
				bracketcount--;
			if (bracketcount == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Finds the opening bracket that correctly pairs the close bracket
	 * right before the pos given in the current expression.
	 * 
	 * @param posCloseBracket
	 *            the (0-based) index right after an expression's
	 *            closing parenthesis (')').
	 * @return the (0-based) index of the opening parenthesis, or -1 if there is
	 *         no matching parenthesis in the given expression.
	 */
	private int findCorrespondingOpen(int posCloseBracket) {
		int bracketcount = 1;
		Editable expr = getText();
		// Starts at position-2 to skip the closing bracket itself at position-1. E.g. "(2*(3))"
		// with position 7 returns 0.
		for (int i = posCloseBracket - 2; i >= 0; i--) {
			if (expr.charAt(i) == ')')
				bracketcount++;
			if (expr.charAt(i) == '(')
				bracketcount--;
			if (bracketcount == 0)
				return i;
		}
		return -1;
	}

	/**
	 * changes the characters of the specified positions to
	 * the primary color (foreground)
	 * 
	 * @param b1
	 *            the position right after the first bracket
	 * @param b2
	 *            the position of the corresponding bracket
	 */
	private void applyBracketSpan(int b1, int b2) {
		// An unmatched bracket (b2 = -1) gets no highlight at all.
		if (b1 < 1 || b2 < 0 || b2 > length())
			return;

		getText()
				.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), b1 - 1,
						b1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		getText().setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), b2,
				b2 + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// Highlights are removed so they do not go into the saved state together with the text.
		removeSpans();

		return super.onSaveInstanceState();
	}

	private void colorBrackets(int selStart, int selEnd) {
		Editable expr = getText();
		// The bracket before the cursor is checked first, so between ")(" the left one is
		// highlighted.
		if (selStart > 0) {
			// check if we're at the beginning of a "(" or ")" bracket
			if (expr.charAt(selStart - 1) == '(') {
				applyBracketSpan(selStart, findCorrespondingClose(selStart));
				return;
			} else if (expr.charAt(selStart - 1) == ')') {
				applyBracketSpan(selStart, findCorrespondingOpen(selStart));
				return;
			}
		}

		if (selStart < length()) {
			// check if we're in the middle of a "(" or ")" bracket
			if (expr.charAt(selStart) == '(') {
				// Shifted by one so the helpers' "position right after the bracket" rule also
				// holds for a bracket after the cursor.
				applyBracketSpan(selStart + 1, findCorrespondingClose(selStart + 1));
			} else if (expr.charAt(selStart) == ')') {
				applyBracketSpan(selStart + 1, findCorrespondingOpen(selStart + 1));
			}
		}
	}

}
