/*
 * Draws a horizontally scrollable row of text tabs bound to a ViewPager and keeps the row in step
 * with the pager. setViewPager puts the private PageListener in the pager's listener slot and
 * builds the tabs through notifyDataSetChanged. From then on PageListener stores the page position
 * and offset that onDraw reads to slide the indicator, scrolls the row with scrollToChild, marks
 * the selected tab, and forwards each call to the listener set with setOnPageChangeListener. Tab
 * taps go the other way, calling setCurrentItem on the pager. Style attributes are read once in
 * the constructor and applied as tabs are built.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.ui.CompatibilitySupport;
import com.linecorp.toss.ui.common.TossFontCache;

/**
 * Tab strip over a ViewPager: one tab per page title of the pager's adapter. Tapping a tab selects
 * its page; an indicator line under the tabs follows the pager while it scrolls, and the selected
 * tab is in the selected state (for the pstsTabTextColorState colours).
 *
 * The look comes from the PagerSlidingTabStrip attributes (pstsIndicatorColor,
 * pstsUnderlineColor, pstsDividerColor, their heights and paddings, pstsShouldExpand, ...). Tabs
 * share the strip's width unless pstsShouldExpand is false.
 */
public class TossPagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Colours are ARGB. The line colour is black at alpha 0x1A (about 10%) and serves as the
     * default for both the underline and the dividers.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF666666;
    private static final int DEFAULT_LINE_COLOR = 0x1A000000;
    private static final int DEFAULT_TEXT_COLOR = 0xFF666666;
    private static final int TAB_TEXT_SIZE_SP = 14;

    /**
     * The scroll view's only child. Child i is the tab of page i, which scrollToChild, onDraw and
     * updateSelectedTab all rely on.
     */
    private final LinearLayout tabsContainer;
    private final PageListener pageListener = new PageListener();
    private ViewPager.OnPageChangeListener delegatePageListener;

    private ViewPager pager;
    /**
     * The adapter count at the last rebuild. It guards every getChildAt, so an empty adapter draws
     * and scrolls nothing.
     */
    private int tabCount;

    private int currentPosition = 0;
    /**
     * The fraction (0 to 1) the pager has moved from currentPosition toward the next page; onDraw
     * blends the indicator between the two tabs by it.
     */
    private float currentPositionOffset = 0f;
    /**
     * The last scroll target, kept so that repeated events landing on the same x skip scrollTo.
     */
    private int lastScrollX = 0;

    private final Paint rectPaint;
    private final Paint dividerPaint;

    private int indicatorColor;
    private int underlineColor;
    private int dividerColor;
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerPadding;
    private int tabPadding;
    private int scrollOffset;
    private int tabBackgroundResId;
    private boolean shouldExpand;
    private boolean textAllCaps;
    private String tabTextFontName;
    private ColorStateList tabTextColor;

    public TossPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fill-viewport stretches the container to the strip's width, so weighted tabs can share
        // it. setWillNotDraw(false) is needed because a ViewGroup otherwise skips onDraw, where
        // the lines are painted.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
        indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, DEFAULT_INDICATOR_COLOR);
        underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, DEFAULT_LINE_COLOR);
        dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, DEFAULT_LINE_COLOR);
        indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(3));
        underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(1));
        dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dp(12));
        tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(24));
        scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, dp(52));
        // A background id of 0 means no tab background. A missing font name or colour state list
        // is null, and addTab falls back for each.
        tabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
        shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, true);
        textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, false);
        tabTextFontName = a.getString(R.styleable.PagerSlidingTabStrip_pstsTabTextFontName);
        tabTextColor = a.getColorStateList(R.styleable.PagerSlidingTabStrip_pstsTabTextColorState);
        // recycle returns the TypedArray to the pool; it must not be read afterwards.
        a.recycle();

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dp(1));
    }

    /**
     * Converts dp to px and truncates, e.g. 3 dp at density 2.625 is 7.875 px, giving 7.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from now on. The pager
     * must have its adapter already. Page changes reach the listener given to
     * setOnPageChangeListener.
     */
    public void setViewPager(ViewPager pager) {
        // The check runs before the listener slot is taken, so a pager without an adapter is left
        // untouched.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        this.pager = pager;
        // This replaces any listener set on the pager directly; only delegatePageListener still
        // hears page events.
        pager.setOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /**
     * Set this instead of the pager's own listener: the strip takes the pager's listener slot and
     * passes every call on to this one.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    private void notifyDataSetChanged() {
        // All tabs are rebuilt from scratch, so a later call picks up a changed count or titles.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        currentPosition = pager.getCurrentItem();
        updateSelectedTab(currentPosition);

        // Child lefts stay 0 until layout, so the scroll to the current tab waits for the next
        // layout pass. The listener removes itself first so it runs only once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CompatibilitySupport.removeOnGlobalLayoutListener(getViewTreeObserver(), this);
                currentPosition = pager.getCurrentItem();
                scrollToChild(currentPosition, 0);
            }
        });
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setAllCaps(textAllCaps);
        if (tabTextColor != null) {
            tab.setTextColor(tabTextColor);
        } else {
            tab.setTextColor(DEFAULT_TEXT_COLOR);
        }
        // In the layout editor the font cache is skipped and the platform font is shown.
        if (tabTextFontName != null && !isInEditMode()) {
            TossFontCache.getInstance().setFont(tab, tabTextFontName);
        }
        if (tabBackgroundResId != 0) {
            tab.setBackgroundResource(tabBackgroundResId);
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resulting pager callbacks update the strip; the click itself changes nothing
                // here.
                pager.setCurrentItem(position);
            }
        });

        LinearLayout.LayoutParams params;
        if (shouldExpand) {
            // Width 0 with weight 1 splits the container equally, e.g. three tabs on a 1080 px
            // strip get 360 px each whatever their titles.
            params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        } else {
            // Each tab is as wide as its text plus tabPadding on both sides, so the row can grow
            // wider than the strip and scroll.
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
        }
        tabsContainer.addView(tab, position, params);
    }

    private void updateSelectedTab(int selectedPosition) {
        for (int i = 0; i < tabCount; i++) {
            // The selected state picks the matching colour from the pstsTabTextColorState list.
            tabsContainer.getChildAt(i).setSelected(i == selectedPosition);
        }
    }

    /**
     * Scrolls so the point offset px right of the tab's left edge sits scrollOffset px from the
     * strip's left edge. For example, with a tab left of 300, an offset of 40 and a scrollOffset
     * of 104 (52 dp at density 2), the target is 236.
     */
    private void scrollToChild(int position, int offset) {
        if (tabCount == 0) {
            // With no tabs, getChildAt would return null.
            return;
        }
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        // Keeps a part of the previous tab in sight.
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The layout editor and an empty strip draw only what the scroll view itself draws.
        if (isInEditMode() || tabCount == 0) {
            return;
        }

        final int height = getHeight();

        // underline across the whole strip
        rectPaint.setColor(underlineColor);
        // The canvas is in content coordinates, so the container's width spans the whole row even
        // while it is scrolled.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        // indicator under the current tab, moved towards the next one while the pager scrolls
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // The last tab has no next tab to blend toward. For example, an offset of 0.25 between
        // tabs at 0–360 and 360–720 gives a line from 90 to 450.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        rectPaint.setColor(indicatorColor);
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

        // dividers between tabs
        dividerPaint.setColor(dividerColor);
        // Dividers are drawn at the right edge of every tab but the last, inset dividerPadding
        // from the top and bottom.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The guard skips positions that have no tab, such as pages added since the last
            // rebuild.
            if (position < tabCount) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                // The offset is scaled by the current tab's width, not the page's width; e.g. 0.5
                // across a 200 px tab scrolls 100 px past its left edge.
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When scrolling settles, the row snaps to the current item's tab, so it ends
                // exactly there whatever the last partial event left.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The selected tab is updated even for a page change with no scroll, such as
            // setCurrentItem without smooth scrolling.
            updateSelectedTab(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }
}
