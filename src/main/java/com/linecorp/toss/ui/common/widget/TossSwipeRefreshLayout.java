package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh container of the list screens. The screens turn the gesture on and off
 * themselves (PullToRefreshScrollListener), so that it only starts at the top of the list.
 */
public class TossSwipeRefreshLayout extends SwipeRefreshLayout {

    public TossSwipeRefreshLayout(Context context) {
        super(context);
    }

    public TossSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
