package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of the detail screen, inflated from its layout. The screen sets a page margin on it.
 */
public class MarginBugFixedViewPager extends ViewPager {

    public MarginBugFixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
