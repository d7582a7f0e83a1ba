/*
 * Stand-in for the old AdapterView-based TwoWayView (org.lucasr.twowayview), which is not served.
 * A horizontal list built on android.widget.AdapterView: items of one width (that of the first
 * item shown) laid out left to right, scrolled by dragging and flinging, setSelection scrolling an
 * item into view. As with ListView, a layout without a data change keeps the views it shows and a
 * data change binds them again; views that scroll out are handed back to the adapter as
 * convertView. Only the horizontal orientation is supported.
 */
package org.lucasr.twowayview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class TwoWayView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    /** Views free for reuse, by adapter view type. */
    private final SparseArray<List<View>> scrapViews = new SparseArray<List<View>>();
    /** Adapter view type of each child, in child order. */
    private final List<Integer> childTypes = new ArrayList<Integer>();

    private boolean dataChanged = true;
    private int firstPosition;
    private int selectedPosition = INVALID_POSITION;
    private int pendingSelection = INVALID_POSITION;
    /** Distance in pixels from the left edge of item 0 to the left edge of the content area. */
    private int scrollOffset;
    private int itemWidth;

    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private float downX;
    private float lastX;
    private boolean beingDragged;

    public TwoWayView(Context context) {
        this(context, null);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        removeAllViewsInLayout();
        childTypes.clear();
        scrapViews.clear();
        firstPosition = 0;
        scrollOffset = 0;
        itemWidth = 0;
        selectedPosition = INVALID_POSITION;
        pendingSelection = INVALID_POSITION;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        int index = selectedPosition - firstPosition;
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    /**
     * Selects the item and, at the next layout, scrolls just far enough to show it whole.
     */
    @Override
    public void setSelection(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        selectedPosition = position;
        pendingSelection = position;
        scroller.forceFinished(true);
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return firstPosition + getChildCount() - 1;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            // Wrapped height: that of the first item.
            int type = adapter.getItemViewType(0);
            View child = adapter.getView(0, takeScrap(type), this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    params != null && params.height >= 0
                            ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int wanted = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
            addScrap(child, type);
        } else if (heightMode != MeasureSpec.EXACTLY) {
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(getPaddingTop() + getPaddingBottom(), height)
                    : getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    private void layoutChildren() {
        // Current children: kept by position when the data did not change, otherwise reused.
        SparseArray<View> activeViews = new SparseArray<View>();
        SparseIntArray activeTypes = new SparseIntArray();
        for (int i = 0; i < getChildCount(); i++) {
            if (dataChanged) {
                addScrap(getChildAt(i), childTypes.get(i));
            } else {
                activeViews.put(firstPosition + i, getChildAt(i));
                activeTypes.put(firstPosition + i, childTypes.get(i));
            }
        }
        removeAllViewsInLayout();
        childTypes.clear();
        dataChanged = false;

        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            firstPosition = 0;
            scrollOffset = 0;
            invalidate();
            return;
        }
        if (selectedPosition >= count) {
            selectedPosition = count - 1;
        }

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentLeft = getPaddingLeft();

        // The item width comes from the first item that would be shown.
        int first = itemWidth > 0 ? Math.min(scrollOffset / itemWidth, count - 1) : 0;
        View probe = obtainView(first, activeViews, activeTypes);
        measureItem(probe, 0);
        itemWidth = Math.max(1, probe.getMeasuredWidth());
        activeViews.put(first, probe);
        activeTypes.put(first, childTypes.remove(childTypes.size() - 1));

        if (pendingSelection != INVALID_POSITION && pendingSelection < count) {
            int itemLeft = pendingSelection * itemWidth;
            if (itemLeft < scrollOffset) {
                scrollOffset = itemLeft;
            } else if (itemLeft + itemWidth > scrollOffset + contentWidth) {
                scrollOffset = itemLeft + itemWidth - contentWidth;
            }
        }
        pendingSelection = INVALID_POSITION;
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset(count)));

        firstPosition = scrollOffset / itemWidth;
        int x = contentLeft + firstPosition * itemWidth - scrollOffset;
        for (int position = firstPosition; position < count && x < contentLeft + contentWidth; position++) {
            View child = obtainView(position, activeViews, activeTypes);
            measureItem(child, itemWidth);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            addViewInLayout(child, -1, params, true);
            child.layout(x, getPaddingTop(), x + itemWidth, getPaddingTop() + child.getMeasuredHeight());
            x += itemWidth;
        }

        // Views that are no longer shown go back for reuse.
        for (int i = 0; i < activeViews.size(); i++) {
            addScrap(activeViews.valueAt(i), activeTypes.get(activeViews.keyAt(i)));
        }
        invalidate();
    }

    /**
     * The view kept for this position, else one from the adapter; its type is appended to
     * childTypes.
     */
    private View obtainView(int position, SparseArray<View> activeViews, SparseIntArray activeTypes) {
        View child = activeViews.get(position);
        int type;
        if (child != null) {
            type = activeTypes.get(position);
            activeViews.remove(position);
            activeTypes.delete(position);
        } else {
            type = adapter.getItemViewType(position);
            child = adapter.getView(position, takeScrap(type), this);
        }
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        childTypes.add(type);
        return child;
    }

    /**
     * Height from the item's layout params within the content height; width from them too
     * (unspecified when they wrap or match), or exactly the given width when it is above 0.
     */
    private void measureItem(View child, int width) {
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        ViewGroup.LayoutParams params = child.getLayoutParams();
        int heightSpec;
        if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
        } else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        }
        int widthSpec;
        if (width > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else if (params.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    private int maxScrollOffset(int count) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(0, count * itemWidth - contentWidth);
    }

    private void addScrap(View view, int type) {
        if (type < 0) {
            return;
        }
        List<View> views = scrapViews.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            scrapViews.put(type, views);
        }
        views.add(view);
    }

    private View takeScrap(int type) {
        List<View> views = scrapViews.get(type);
        return views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
    }

    private void scrollByPixels(int dx) {
        if (adapter == null || itemWidth == 0) {
            return;
        }
        int target = Math.max(0, Math.min(scrollOffset + dx, maxScrollOffset(adapter.getCount())));
        if (target != scrollOffset) {
            scrollOffset = target;
            layoutChildren();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                // A touch during a fling stops it and takes the gesture.
                beingDragged = !scroller.isFinished();
                scroller.forceFinished(true);
                trackVelocity(event, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event, false);
                if (!beingDragged && Math.abs(event.getX() - downX) > touchSlop) {
                    beingDragged = true;
                    lastX = event.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                recycleVelocityTracker();
                break;
        }
        return beingDragged;
    }

    /**
     * A tap that never passes the touch slop is consumed here without calling performItemClick,
     * and no long press is detected. In this stub, an OnItemClickListener or
     * OnItemLongClickListener set on this view is therefore never told. The library, like
     * ListView, reports a tap or long press on an item to those listeners.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                scroller.forceFinished(true);
                trackVelocity(event, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event, false);
                if (!beingDragged && Math.abs(event.getX() - downX) > touchSlop) {
                    beingDragged = true;
                    lastX = event.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (beingDragged) {
                    scrollByPixels((int) (lastX - event.getX()));
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (beingDragged && velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minimumVelocity) {
                        // The fling runs only between 0 and maxScrollOffset, with no overscroll
                        // distance, and nothing draws a glow at either end. The library shows edge
                        // effects when a drag or fling reaches the first or last item.
                        scroller.fling(scrollOffset, 0, -velocity, 0, 0, maxScrollOffset(adapter.getCount()), 0, 0);
                        postInvalidateOnAnimation();
                    }
                }
                beingDragged = false;
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                recycleVelocityTracker();
                return true;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollByPixels(scroller.getCurrX() - scrollOffset);
            postInvalidateOnAnimation();
        }
    }

    private void trackVelocity(MotionEvent event, boolean restart) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (restart) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
