/*
 * ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch handlers
 * return false without calling the superclass, so the pager neither intercepts nor drags. Paging
 * starts enabled.
 */
package com.linecorp.toss.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TossViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    public TossViewPager(Context context) {
        super(context);
    }

    public TossViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Short-circuit evaluation means super.onTouchEvent is never called while paging is
        // disabled.
        return this.pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
