/*
 * Pages through its children like a ViewPager, except that paging by touch can be switched off
 * with setSwipeLocked.
 */
package com.drarimex.onesource.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerCV extends ViewPager {

	private Boolean swipeLocked = false;

	public ViewPagerCV(Context context) {
		super(context);
	}

	public ViewPagerCV(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void setSwipeLocked(Boolean swipeLocked) {
		this.swipeLocked = swipeLocked;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While locked, the pager neither intercepts touches from its children nor handles them
		// itself, so children still receive touches and swiping does not change the page.
		if (swipeLocked) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (swipeLocked) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
