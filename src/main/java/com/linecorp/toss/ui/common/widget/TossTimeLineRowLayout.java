/*
 * A LinearLayout row of one to three TossImageTemplateView cells, built for a given timeline image
 * type and then driven as a group. initView must be called before any other method, since it
 * creates the list that every other method reads. Cells share the row by layout weight and are
 * separated by a small fixed margin; the bulk toggle and check methods simply forward to each cell
 * in order.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.DimensionUtils;
import com.linecorp.toss.ui.TossTimeLineImageType;

import java.util.ArrayList;
import java.util.List;

public class TossTimeLineRowLayout extends LinearLayout {
    private static final String LOG_TAG = TossTimeLineRowLayout.class.getSimpleName();

    public static final int MAX_ITEM_COUNT = 3;
    private static final float MARGIN_DIP = 1.5f;
    /**
     * Null until initView runs, so every other method fails with a NullPointerException if called
     * first.
     */
    private List<TossImageTemplateView> items;

    public TossTimeLineRowLayout(Context context) {
        super(context);
    }

    public TossTimeLineRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TossTimeLineRowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Indexes past the end are logged and clamped to the last cell; negative indexes are not
     * clamped and the list throws.
     */
    public TossImageTemplateView getItemAt(int pos) {
        int itemCount = this.items.size();
        if (pos > itemCount - 1) {
            TossLog.w(LOG_TAG, "invalid index : " + pos + " , view count : " + itemCount);
            pos = Math.min(pos, itemCount - 1);
        }

        return this.items.get(pos);
    }

    public List<TossImageTemplateView> getItems() {
        return items;
    }

    public int getItemViewHolderCount() {
        return this.items.size();
    }

    /**
     * Replaces the list of cells but does not remove child views added by an earlier call, so
     * calling it twice leaves extra children in the row.
     */
    public void initView(TossTimeLineImageType itemType) {
        this.items = new ArrayList<>();

        // Adding 0.5 before truncating rounds to the nearest pixel, so a converted 3.6 becomes 4
        // and 3.2 becomes 3.
        final int marginPix = (int) (DimensionUtils.dipToPixel(getResources().getDisplayMetrics(), MARGIN_DIP) + 0.5f);

        // These two types fill the row with one cell; types matching no branch leave the row
        // empty.
        if (TossTimeLineImageType.DUMMY_TODAY == itemType || TossTimeLineImageType.FULL_IMAGE == itemType) {
            TossImageTemplateView view = inflateView();
            this.items.add(view);
            addView(view, createDefaultLayoutParams(1));
            return;
        }

        // Two cells with the first weighted 2 to the second's 1, and a right margin on the first
        // as the divider.
        if (TossTimeLineImageType.BISECT_IMAGE == itemType) {
            TossImageTemplateView view1 = inflateView();
            LayoutParams layoutParams1 = createDefaultLayoutParams(2);
            layoutParams1.width = marginPix;
            layoutParams1.setMargins(0, 0, marginPix, 0);
            this.items.add(view1);
            addView(view1, layoutParams1);

            TossImageTemplateView view2 = inflateView();
            LayoutParams layoutParams2 = createDefaultLayoutParams(1);
            this.items.add(view2);
            addView(view2, layoutParams2);
        } else if (TossTimeLineImageType.TRISECT_IMAGE == itemType) {
            TossImageTemplateView view1 = inflateView();
            LayoutParams layoutParams1 = createDefaultLayoutParams(1);
            layoutParams1.setMargins(0, 0, marginPix, 0);
            this.items.add(view1);
            addView(view1, layoutParams1);

            TossImageTemplateView view2 = inflateView();
            LayoutParams layoutParams2 = createDefaultLayoutParams(1);
            layoutParams2.setMargins(0, 0, marginPix, 0);
            this.items.add(view2);
            addView(view2, layoutParams2);

            TossImageTemplateView view3 = inflateView();
            LayoutParams layoutParams3 = createDefaultLayoutParams(1);
            this.items.add(view3);
            addView(view3, layoutParams3);
        }
    }


    private TossImageTemplateView inflateView() {
        return new TossImageTemplateView(getContext());
    }

    private LayoutParams createDefaultLayoutParams(int weight) {
        // Zero width with a weight lets the layout share the row width by weight rather than by
        // content.
        return new LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
    }

    public void showAllToggle() {
        for (TossImageTemplateView eachView : items) {
            eachView.showToggle();
        }
    }

    public void hideAllToggle() {
        for (TossImageTemplateView eachView : items) {
            eachView.hideToggle();
        }
    }

    public void checkAllItems() {
        for (TossImageTemplateView eachView : items) {
            eachView.check();
        }
    }

    public void uncheckAllItems() {
        for (TossImageTemplateView eachView : items) {
            eachView.unCheck();
        }
    }
}
