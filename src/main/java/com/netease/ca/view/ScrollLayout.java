/*
 * Lays its children out one width apart and moves between them by changing its own scroll offset.
 * onInterceptTouchEvent decides whether a horizontal drag belongs here. onTouchEvent then follows
 * the finger with scrollBy and, on release, picks a target from the fling velocity or the scroll
 * position. snapToPage starts a Scroller animation that computeScroll steps each frame, and it is
 * the only place currentPage changes.
 */
package com.netease.ca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: its children are pages side by side, each as wide as this view. A swipe drags
 * the pages and snaps to the nearest whole page (a fling to the next one), then tells the
 * OnPageSelectedListener the page it goes to.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * A release faster than this, in pixels per second, turns one page however short the drag was;
	 * the value is raw pixels, not scaled by density.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	/**
	 * Index of the page last snapped to; the fling targets, the last-page drag rule and relayout
	 * all start from it.
	 */
	private int currentPage;
	/**
	 * X of the last handled event; both touch methods set it, and onTouchEvent scrolls by the
	 * difference.
	 */
	private float lastMotionX;
	private boolean dragging;
	private OnPageSelectedListener pageSelectedListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		pageSelectedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets this view's own specs, so every page is measured as the full width
			// and height.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Child i spans x from i*width to (i+1)*width; a GONE child leaves its slot empty
				// instead of shifting the later pages.
				child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
			}
		}
		// After a size change, and only when no snap is running, the scroll is realigned so the
		// current page stays in view: page 2 at width 480 scrolls to 960.
		if (changed && scroller.isFinished()) {
			scrollTo(currentPage * width, 0);
		}
	}

	/** Scrolls to the page whose middle is nearest. */
	private void snapToDestination() {
		int width = getWidth();
		// Adding half a width rounds to the nearest page, so scrollX 700 at width 480 gives
		// (700+240)/480 = 1; a zero width, before layout, keeps the current page.
		snapToPage(width == 0 ? currentPage : (getScrollX() + width / 2) / width);
	}

	private void snapToPage(int page) {
		// Clamped to 0..childCount-1; with no children the max is applied last, so the result is
		// 0.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = page * getWidth() - getScrollX();
		// The duration is twice the distance in ms, so a 240-pixel move takes 480 ms; invalidate
		// makes the framework call computeScroll, which plays it.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		invalidate();
		// The listener hears of the change at once, before the animation has finished.
		if (page != currentPage) {
			currentPage = page;
			if (pageSelectedListener != null) {
				pageSelectedListener.onPageSelected(page);
			}
		}
	}

	/** A new touch ends a running snap at its page. */
	private void finishSnap() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
			// abortAnimation moves the scroller to its final x, so this scrollTo lands exactly on
			// the target page.
			scrollTo(scroller.getCurrX(), 0);
		}
	}

	@Override
	public void computeScroll() {
		// Called while drawing; each step scrolls and asks for another frame, and the loop ends
		// once computeScrollOffset returns false.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Takes over a horizontal drag from the page under the finger. A left drag on the last page is
	 * left to that page, which has no page after it to show.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A finger landing mid-snap completes the snap first, so the drag starts from a whole
			// page.
			finishSnap();
			lastMotionX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - lastMotionX;
			// Below the slop lastMotionX stays at the down point, so dx measures the whole move
			// since then. Taking over resets it, so the first scroll doesn't jump by the slop.
			if (Math.abs(dx) > touchSlop && !(dx < 0 && currentPage == getChildCount() - 1)) {
				dragging = true;
				lastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true takes the gesture from the child, which gets a cancel; the later events
		// of the gesture go to onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker lives from the first event until endDrag recycles it on up or cancel.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			finishSnap();
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving right makes the delta negative and scrolls toward earlier pages; the
			// cast drops the fraction each move. Nothing bounds the drag, and the snap on release
			// brings it back into range.
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			// Units of 1000 give pixels per second, comparable with SNAP_VELOCITY; a positive
			// value means the finger moved right.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// A right fling goes back one page and a left fling forward one, counted from
			// currentPage rather than from where the drag got to: 900 on page 2 snaps to page 1.
			// Slower releases, and flings past either end, snap to the nearest page.
			if (velocityX > SNAP_VELOCITY && currentPage > 0) {
				snapToPage(currentPage - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentPage < getChildCount() - 1) {
				snapToPage(currentPage + 1);
			} else {
				snapToDestination();
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endDrag();
			break;
		}
		// Always consumes, so once a gesture arrives here it stays here, even a down where no
		// child takes touches.
		return true;
	}

	private void endDrag() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
