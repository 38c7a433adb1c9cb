/*
 * Acts as the list's touch listener and, through makeScrollListener, as its scroll listener; the
 * two share paused. ACTION_DOWN picks the row under the finger, and ACTION_MOVE turns the gesture
 * into a swipe once it passes the touch slop, then drags the row. ACTION_UP or ACTION_CANCEL then
 * dismisses the row or puts it back. downView is null between gestures and whenever the touched
 * row may not be dismissed, so those gestures are left to the list.
 */
package de.melvodor.calculatorng;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row of a list be swiped sideways. A row dragged further than half its width stays off
 * the list, tagged Boolean.TRUE so that HistoryAdapter does not reuse its view, and is reported
 * to the callbacks; a shorter drag puts it back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		/** The positions come highest first. */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int touchSlop;
	private boolean paused;
	private boolean swiping;
	private View downView;
	private int downPosition;
	private float downX;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/**
	 * A scroll listener for the list that stops swiping while the list scrolls.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// paused is read only at ACTION_DOWN, so a scroll that starts mid-swipe does not
				// stop that swipe, and a fling does not pause.
				paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downView = null;
			swiping = false;
			int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
			if (!paused && position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
				// getChildAt counts visible children only, so the position is offset: position 12
				// with 10 first visible is child 2.
				downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
				downPosition = position;
				downX = event.getRawX();
			}
			// Returning false lets the list still handle the down, so a tap stays an item click.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downView == null)
				return false;
			float deltaX = event.getRawX() - downX;
			if (!swiping && Math.abs(deltaX) > touchSlop) {
				swiping = true;
				// the gesture is a swipe now, not a click or a scroll of the list
				listView.requestDisallowInterceptTouchEvent(true);
				// A copy of this move, marked as a cancel, ends the list's own press or scroll
				// handling of the gesture.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				// Alpha falls linearly: on a 480 px row a 120 px drag gives 0.75, and drags past
				// the width stay at 0.
				downView.setAlpha(Math.max(0, 1 - Math.abs(deltaX) / downView.getWidth()));
			}
			// Moves are consumed only once swiping, so before that the list scrolls and presses as
			// usual.
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (downView == null || !swiping)
				return false;
			float distance = event.getRawX() - downX;
			View swiped = downView;
			// Cleared before onDismiss runs, so the next gesture starts from a clean state
			// whatever the callback does.
			downView = null;
			swiping = false;
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(distance) > swiped.getWidth() / 2) {
				// signum keeps the side of the drag, so the row ends one full width to the left or
				// right.
				swiped.setTranslationX(Math.signum(distance) * swiped.getWidth());
				swiped.setTag(Boolean.TRUE);
				callbacks.onDismiss(listView, new int[] { downPosition });
			} else {
				swiped.setTranslationX(0);
				swiped.setAlpha(1);
			}
			return true;
		}
		return false;
	}
}
