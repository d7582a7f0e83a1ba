/*
 * Base class for the main pager's pages that adds scroll-to-top on request and a top indicator
 * that shows while the list scrolls and hides after a pause. onCreate registers an Otto
 * subscriber, and onActivityCreated creates the hide handler. onResume installs a scroll listener
 * that drives the indicator and forwards events to the subclass's own listener. onDestroy cancels
 * pending hides and unregisters. Subclasses supply the list view and an optional extra listener.
 */
package com.linecorp.toss.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.linecorp.toss.R;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.timeline.TimeLineFragment;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public abstract class CircularPagerFragment extends BaseFragment implements BackPressAware {

    private static final String TAG = CircularPagerFragment.class.getSimpleName();
    /**
     * In milliseconds: the indicator hides two seconds after scrolling stops.
     */
    private static final int HIDE_DELAY = 2000;

    private TopIndicatorHideHandler topIndicatorHideHandler;
    protected Object eventBusListener;
    protected OnScrollListener onScrollListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every page receives each ScrollToTopEvent, so the position check keeps the scroll to the
        // page the event names.
        eventBusListener = new Object() {
            @Subscribe
            public void onScrollToTop(ScrollToTopEvent scrollToTopEvent) {
                boolean isTargetItem = isTargetItem(scrollToTopEvent.getPosition());
                if (isTargetItem) {
                    scrollToTop(scrollToTopEvent.isAnimated());
                }
            }
        };
        EventBusProvider.getInstance().register(eventBusListener);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the activity, so it is created here rather than in onCreate.
        topIndicatorHideHandler = new TopIndicatorHideHandler(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new wrapper is built on every resume, so a changed external listener is picked up.
        onScrollListener = new CircularPagerOnScrollListener(getExternalScrollListener());
        // Subclasses return false here when they manage their own scroll listener. getListView
        // must then be non-null.
        if (needRegisterScrollListener()) {
            AbsListView listView = getListView();
            listView.setOnScrollListener(onScrollListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        topIndicatorHideHandler.removeCallbacksAndMessages(null);
        EventBusProvider.getInstance().unregister(eventBusListener);
    }

    @Override
    public boolean allowBackPressed() {
        return true;
    }

    protected abstract AbsListView getListView();

    protected abstract OnScrollListener getExternalScrollListener();

    protected boolean needRegisterScrollListener() {
        return true;
    }

    /**
     * Animated mode scrolls smoothly to row 0. Otherwise the list jumps there at once.
     */
    protected void scrollToTop(boolean isAnimated) {
        AbsListView listView = getListView();
        if (listView != null) {
            if (isAnimated) {
                listView.smoothScrollToPosition(0);
            } else {
                listView.setSelection(0);
            }
        } else {
            TossLog.d(TAG, "listView is null.");
        }
    }

    /**
     * Asks the activity's adapter, so this needs the fragment attached to MainActivity.
     */
    private boolean isTargetItem(int position) {
        CircularPagerAdapter pagerAdapter = ((MainActivity) getActivity()).getPagerAdapter();
        return pagerAdapter.isTargetFragment(this, position);
    }

    /**
     * Wraps the subclass listener: it runs the indicator logic first and then forwards both
     * callbacks when a listener is set.
     */
    private class CircularPagerOnScrollListener implements OnScrollListener {

        private OnScrollListener externalListener;

        private CircularPagerOnScrollListener(final OnScrollListener externalListener) {
            this.externalListener = externalListener;
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            TossLog.d(TAG, "onScrollStateChanged: " + scrollState);
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    // On the timeline, a visible scroll accelerator keeps the indicator up, so no
                    // hide is scheduled.
                    if (CircularPagerFragment.this instanceof TimeLineFragment) {
                        View scrollAccelerator = getActivity().findViewById(R.id.scroll_accelerator);
                        if (scrollAccelerator.getVisibility() == View.VISIBLE) {
                            break;
                        }
                    }
                    // Each idle state queues another hide. The callback only hides, so repeated
                    // messages are harmless.
                    topIndicatorHideHandler.sendMessageDelayed(new Message(), HIDE_DELAY);
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    int firstVisiblePosition = view.getFirstVisiblePosition();
                    int lastVisiblePosition = view.getLastVisiblePosition();
                    // The indicator shows only in the middle of the list. At the first or last row
                    // the pending hide is left alone.
                    if (firstVisiblePosition != 0 && lastVisiblePosition != view.getAdapter().getCount() - 1) {
                        topIndicatorHideHandler.removeCallbacksAndMessages(null);
                        ((MainActivity) getActivity()).showTopIndicator(true);
                    }
                    break;
            }

            if (externalListener != null) {
                externalListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            if (externalListener != null) {
                externalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

    }

    /**
     * Static, holding the activity through a WeakReference, so a pending delayed message does not
     * keep a closed activity in memory.
     */
    private static final class TopIndicatorHideHandler extends Handler {

        private WeakReference<Activity> activity;

        public TopIndicatorHideHandler(final Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            Activity activity = this.activity.get();
            if (activity != null) {
                ((MainActivity) activity).hideTopIndicator(true);
            }
        }
    }

    /**
     * Posted on the event bus. position is a pager index, checked against
     * CircularPagerAdapter.isTargetFragment.
     */
    public static final class ScrollToTopEvent {

        private boolean isAnimated;
        private int position;

        public ScrollToTopEvent(boolean isAnimated, int position) {
            this.isAnimated = isAnimated;
            this.position = position;
        }

        public boolean isAnimated() {
            return isAnimated;
        }

        public int getPosition() {
            return position;
        }

    }

}
