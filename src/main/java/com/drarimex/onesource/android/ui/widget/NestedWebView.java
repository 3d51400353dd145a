/*
 * Lets a WebView take part in nested scrolling as a child, so an enclosing nested scrolling parent
 * can scroll along with the page. onTouchEvent offers each vertical drag first to the parent,
 * passes what is left to the WebView, then reports the scroll afterwards, while nestedOffsetY and
 * lastTouchY carry state across the events of one gesture. Every NestedScrollingChild method
 * forwards to one NestedScrollingChildHelper. loadUrl shows an offline dialog and a blank page
 * when FileHelper reports no connection.
 */
package com.drarimex.onesource.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import com.drarimex.onesource.android.support.FileHelper;

public class NestedWebView extends WebView implements NestedScrollingChild {

	private NestedScrollingChildHelper nestedHelper;
	private int nestedOffsetY;
	private int lastTouchY;
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];

	public NestedWebView(Context context) {
		this(context, null);
	}

	public NestedWebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		nestedHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The code works on a copy so that the offsets applied below do not change the event the
		// caller passed in.
		MotionEvent trackedEvent = MotionEvent.obtain(event);
		final int action = trackedEvent.getAction();

		boolean returnValue = false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts with no parent offset carried over from the last one.
			nestedOffsetY = 0;
		}

		// eventY is the raw position, read before the shift. The copy is then moved by how far the
		// parent has already shifted this view, so the WebView sees coordinates that stay
		// consistent across the gesture.
		int eventY = (int) trackedEvent.getY();
		trackedEvent.offsetLocation(0, nestedOffsetY);

		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			// deltaY is positive when the finger moves up. For example, lastTouchY 500 and eventY
			// 470 give 30. If the parent consumes 20 in the pre-scroll, 10 is left, lastTouchY is
			// corrected by the window offset and the event is moved back by that offset.
			int deltaY = lastTouchY - eventY;
			// NestedPreScroll
			if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
				deltaY -= scrollConsumed[1];
				lastTouchY = eventY - scrollOffset[1];
				trackedEvent.offsetLocation(0, -scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}
			returnValue = super.onTouchEvent(trackedEvent);

			// NestedScroll
			if (dispatchNestedScroll(0, scrollOffset[1], 0,
					deltaY, scrollOffset)) {
				trackedEvent.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
				lastTouchY -= scrollOffset[1];
			}
			break;
		}
		case MotionEvent.ACTION_DOWN:
			lastTouchY = eventY;
			returnValue = super.onTouchEvent(trackedEvent);
			// Starting a vertical nested scroll finds the parent that the later dispatch calls
			// report to.
			startNestedScroll(SCROLL_AXIS_VERTICAL);

			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			returnValue = super.onTouchEvent(trackedEvent);
			stopNestedScroll();

			break;

		default:
			returnValue = super.onTouchEvent(trackedEvent);
			break;
		}

		return returnValue;
	}

	// Nested Scroll implements
	// This view will combine all of these below functions to the nested helper.

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY,
									   boolean consumed) {
		return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
										   int[] offsetInWindow) {
		return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
										int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
				dyUnconsumed, offsetInWindow);
	}


	@Override
	public boolean hasNestedScrollingParent() {
		return nestedHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedHelper.isNestedScrollingEnabled();
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		nestedHelper.stopNestedScroll();
	}


	@Override
	public void loadUrl(String url) {
		if(FileHelper.isOnline(getContext())) {
			super.loadUrl(url);
		} else {
			FileHelper.showOfflineDialog(getContext());
			super.loadUrl("about:blank");
		}
	}
}
