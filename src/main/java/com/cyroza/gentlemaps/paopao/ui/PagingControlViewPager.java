/*
 * While the flag is off, both touch hooks return false before ViewPager sees the event, so no drag
 * starts; the flag starts on.
 */
package com.cyroza.gentlemaps.paopao.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still changes the page.
 */
public class PagingControlViewPager extends ViewPager {

	private boolean mPagingEnabled = true;

	public PagingControlViewPager(Context context) {
		super(context);
	}

	public PagingControlViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here leaves the touches to the child views instead of letting the pager
		// claim a drag.
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onTouchEvent(event);
	}
}
