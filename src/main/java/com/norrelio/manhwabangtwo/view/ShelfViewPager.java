/*
 * A ViewPager whose paging can be switched off: while disabled, both touch handlers return false,
 * so it neither takes touches from its children nor swipes between pages.
 */
package com.norrelio.manhwabangtwo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ShelfViewPager extends ViewPager {

	   private boolean mIsEnabled = true;

	    public ShelfViewPager(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public ShelfViewPager(Context context) {
	        super(context);
	    }

	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent event) {
	        if (mIsEnabled) {
	            return super.onInterceptTouchEvent(event);
	        }

	        return false;
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        if (mIsEnabled) {
	            return super.onTouchEvent(event);
	        }

	        return false;
	    }

	    /**
	     * Paging starts enabled, and a change applies from the next touch event.
	     */
	    public void setPagingEnabled(boolean enabled) {
	        this.mIsEnabled = enabled;
	    }
}
