/*
 * Drives the slide-in and slide-out of a back view inside each ListView row, and records which
 * adapter positions are open in a SparseBooleanArray. The public open and close calls turn an
 * adapter position into a visible child index and pass that row's back view to
 * generateRevealAnimate. That method runs a 200 ms TranslateAnimation, and when it ends it either
 * hides the view or re-enables it. The opened flag is written after the animation starts and
 * before it ends, so the end callback always sees the new state. closeOpenedItems closes every
 * open row on screen and then forgets all flags.
 */
package com.linecorp.toss.ui.mytoss;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.linecorp.toss.R;

public class MyTossListViewManager {


	private ListView listview;
	/**
	 * Subtracted from the swipe offset to form the default start point; nothing shown reassigns
	 * it.
	 */
	private int viewWidth = 1;
	/**
	 * Position of the most recent animation, compared against the touch position in
	 * clearSwipeAnimation.
	 */
	private int animationPosition;

	/**
	 * Last animation created; kept so clearSwipeAnimation can cut it short.
	 */
	private Animation swipeAnimation;
	/**
	 * Keys are adapter positions with headers excluded; a missing key reads as closed.
	 */
	private SparseBooleanArray opened = new SparseBooleanArray();

	/**
	 * Set in generateRevealAnimate: false when the swipe offset passed in is 0, true otherwise.
	 */
	private boolean isBackViewOpened = false;

	private final int swipeFrontView;
	/**
	 * View id looked up inside a row when closing by position or closing all rows.
	 */
	private final int swipeBackView;

	public MyTossListViewManager(ListView lv, int swipeFrontView, int swipeBackView) {
		this.swipeFrontView = swipeFrontView;
		this.swipeBackView = swipeBackView;
		this.listview = lv;
	}

	public boolean isOpend(int position) {
		return opened.get(position, false);
	}

	/**
	 * Animates only from the closed state, so a repeated call does not restart the slide. The flag
	 * is set after the animation starts, so the later end callback sees the row as open and
	 * re-enables it.
	 */
	public void openAnimate(View targetView, int position) {
		if (!isOpened(position)) {
			generateRevealAnimate(targetView, listview.getWidth(), true, position, false);
		}

		opened.put(position, true);
	}

	public boolean isOpened(int position) {
		return opened.get(position, false);
	}


	public void openAnimate(int position) {
		// Example: with first visible position 5 and one header, swipeFirstPosition is 4, so
		// position 6 maps to child 2. The row must be on screen, otherwise getChildAt returns
		// null.
		int swipeFirstPosition = listview.getFirstVisiblePosition() - listview.getHeaderViewsCount();
		View targetView = listview.getChildAt(position - swipeFirstPosition).findViewById(R.id.mytoss_backview);
		openAnimate(targetView, position);
	}

	public void closeAnimate(int position) {
		int swipeFirstPosition = listview.getFirstVisiblePosition() - listview.getHeaderViewsCount();
		View target = listview.getChildAt(position - swipeFirstPosition).findViewById(swipeBackView);
		closeAnimate(target, position, true);
	}

	/**
	 * Without animation, the translation is reset and the view is hidden at once. In both cases
	 * the flag is cleared afterwards, so an animated close's end callback hides the view.
	 */
	public void closeAnimate(View targetView, int position, boolean animation) {
		if (isOpened(position)) {
			if (animation) {
				generateRevealAnimate(targetView, (float) 0, true, position, false);
			} else {
				reloadSwipeStateInView(targetView);
				targetView.setVisibility(View.GONE);
			}
		}
		opened.put(position, false);
	}

	private void generateRevealAnimate(final View targetView, float SwipeCurrentAction, boolean right, final int position,
	                                   boolean isOnResume) {
		// Disables the back view and its nested groups while it moves; they are enabled again only
		// by the end callback for an open row.
		setEnabled(targetView, false);
		if (SwipeCurrentAction == 0) {
			isBackViewOpened = false;
		} else {
			isBackViewOpened = true;
		}
		float moveTo = 0;
		float start = SwipeCurrentAction + -viewWidth;
		animationPosition = position;
		// Holds the state before the caller updates it: opens arrive here with false and closes
		// with true.
		boolean opend = isOpened(position);
		// An open passes the list width with right=true on a closed row, so start becomes the
		// width and moveTo stays 0, sliding from 720 to 0 on a 720 px list. A close passes 0 on an
		// open row, so it slides from 0 to 720.
		if (opend) {
			if (right) {
				moveTo = listview.getWidth();
				if (SwipeCurrentAction == 0)
					start = 0;
			}
		} else {
			if (!right) {
				moveTo = listview.getWidth();
			}
			start = SwipeCurrentAction;
		}

		swipeAnimation = new TranslateAnimation(start, moveTo, 0, 0);
		swipeAnimation.setDuration(200);
		swipeAnimation.setRepeatCount(0);
		swipeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if (!isOpened(position)) {
					targetView.setVisibility(View.GONE);
				} else {
					setEnabled(targetView, true);

				}

			}
		});

		// Made visible first so that a back view previously set to GONE is drawn during the slide.
		targetView.setVisibility(View.VISIBLE);
		targetView.startAnimation(swipeAnimation);

	}

	/**
	 * Recurses only into child ViewGroups; plain leaf children keep their state, but every group,
	 * including the root, gets setEnabled.
	 */
	private void setEnabled(View view, boolean enabled) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int remoteViewsCount = vg.getChildCount();

			for (int i = 0; i < remoteViewsCount; i++) {
				View v = vg.getChildAt(i);
				if (v instanceof ViewGroup) {
					setEnabled(v, enabled); // ViewGroup 이면 재귀적으로 setEnabled() 호출
				}
			}
			view.setEnabled(enabled);
		} else {
			view.setEnabled(enabled);
		}
	}


	/**
	 * Cuts the running animation to zero length when the touched row is at least one screenful of
	 * rows away from the animating row. Example: visible rows 10..18 give viewCount 8; a touch at
	 * 30 with the animation at 20 is 10 away, so it is cut.
	 */
	public void clearSwipeAnimation(int currentTouchPosition) {
		if (swipeAnimation != null) {
			int viewCount = listview.getLastVisiblePosition() - listview.getFirstVisiblePosition();
			int i = currentTouchPosition - animationPosition;
			if (viewCount <= Math.abs(i)) {
				swipeAnimation.restrictDuration(0);
			}
		}
	}

	/**
	 * Puts the view back at its resting offset when it is closed without animation.
	 */
	protected void reloadSwipeStateInView(View v) {
		v.setTranslationX(0);
	}

	/**
	 * Visits visible rows only; flags for off-screen positions are dropped when the map is
	 * replaced, and their views are not touched.
	 */
	public void closeOpenedItems(boolean animationFlag) {
		if (opened != null) {
			int start = listview.getFirstVisiblePosition() - listview.getHeaderViewsCount();
			int end = listview.getLastVisiblePosition() - listview.getHeaderViewsCount();

			for (int i = start; i <= end; i++) {
				// Returns false for positions never opened.
				if (opened.get(i)) {
					View v = listview.getChildAt(i - start);
					closeAnimate(v.findViewById(swipeBackView), i, animationFlag);
				}

			}
			// Replaced only after the loop, so each closeAnimate call inside it still sees its row
			// as open.
			opened = new SparseBooleanArray();
		}
	}

}
