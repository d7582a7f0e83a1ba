/*
 * Wraps a list's scroll listener so that a swipe-to-refresh layout is enabled only when the list
 * is at its very top or shows no items. Both callbacks are then passed on unchanged to an optional
 * outer listener.
 */
package com.linecorp.toss.ui.common;

import android.view.View;
import android.widget.AbsListView;

import com.linecorp.toss.ui.common.widget.TossSwipeRefreshLayout;

public class PullToRefreshScrollListener implements AbsListView.OnScrollListener
{
    private final AbsListView.OnScrollListener externalListener;
    private final TossSwipeRefreshLayout swipeRefreshLayout;

    private boolean enabled;

    public PullToRefreshScrollListener(AbsListView.OnScrollListener externalListener, TossSwipeRefreshLayout
            swipeRefreshLayout)
    {
        this.externalListener = externalListener;
        this.swipeRefreshLayout = swipeRefreshLayout;
        enabled = true;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (externalListener != null)
        {
            externalListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // This is only a first guess that later steps override: an empty view stays enabled unless
        // the enabled flag is off.
        if (visibleItemCount == 0)
        {
            // 아이템이 없는경우는 리풀 스크롤도 가능하도록
            swipeRefreshLayout.setEnabled(true);
        }
        else
        {
            // 아이템이 보이는 경우 Pull to Refresh 작동안되도록
            swipeRefreshLayout.setEnabled(false);
        }

        // "At the top" means the first adapter position is shown and its view starts at the list's
        // top edge. If that view is partly scrolled off (top -10, say), the value from the
        // visibleItemCount step is kept, which is disabled whenever items are shown.
        if (firstVisibleItem == 0)
        {
            View firstChild = view.getChildAt(0);
            if (firstChild != null && firstChild.getTop() == 0)
            {
                swipeRefreshLayout.setEnabled(true);
            }
        }
        else
        {
            swipeRefreshLayout.setEnabled(false);
        }

        // Runs last so that setEnabled(false) overrides every case above.
        if (!enabled)
        {
            swipeRefreshLayout.setEnabled(false);
        }

        if (externalListener != null)
        {
            externalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

}
