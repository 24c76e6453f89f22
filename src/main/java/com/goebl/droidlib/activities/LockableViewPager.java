/*
 * A ViewPager that ignores touch input until setSwipeable(true) is called. swipeable starts as
 * false, so by default the user cannot drag between pages.
 */
package com.goebl.droidlib.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {
	public boolean swipeable = false;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.swipeable) {
			return super.onInterceptTouchEvent(event);
		}
		// Returning false from both touch methods means the pager never takes the gesture, and its
		// children still receive touches.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.swipeable) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}
}
