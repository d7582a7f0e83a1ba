/*
 * Links the bottom navigation items to a ViewPager in both directions. Tapping an item logs a
 * click through Ace and switches the pager to that item's index, except in share mode. When a page
 * is selected, the matching item is marked selected. If that page is the My page and a push is
 * pending, a refresh event is posted and the new mark is hidden.
 */
package com.linecorp.toss.ui.common.widget;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.linecorp.toss.R;
import com.linecorp.toss.ui.ViewMode;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.nhncorp.nstatlog.ace.Ace;

import java.util.ArrayList;
import java.util.List;

public class TossGnbEventHandler implements ViewPager.OnPageChangeListener {

    /**
     * Matches the index of the third item added in init, provided all three views are found.
     */
    private static final int MY_TOSS_POSITION = 2;

    private List<View> gnbItems;
    private ViewPager viewPager;
    private ImageView gnbMytossNewImage;
    private boolean hasNewPush;
    private LinearLayout gnbView;

    public TossGnbEventHandler(ViewPager viewPager, LinearLayout gnbView) {
        this.viewPager = viewPager;
        this.gnbView = gnbView;
        gnbItems = new ArrayList<View>();
        init();
    }

    private void init() {
        if(gnbView == null) {
            // A null bar fails here rather than on the first lookup.
            throw new IllegalArgumentException();
        }

        gnbMytossNewImage = (ImageView) gnbView.findViewById(R.id.gnb_mytoss_new_image);

        addItem(R.id.gnb_location);
        addItem(R.id.gnb_timeline);
        addItem(R.id.gnb_mytoss);
    }

    private void addItem(int resourceId) {
        View item = gnbView.findViewById(resourceId);
        if(item != null) {
            // The index is the list size when the item is added, so a missing view shifts the
            // later items down: without gnb_location, the timeline item gets index 0, logs as
            // location and opens page 0.
            final int position = gnbItems.size();
            gnbItems.add(item);
            item.setFocusable(true);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In share mode, taps do nothing.
                    if(!ViewMode.isShareMode()){
                        if (position == 0) {
                            Ace.client().nClick("GNB", "gnb", "gnb.location", "");
                        } else if (position == 1) {
                            Ace.client().nClick("GNB", "gnb", "gnb.timeline", "");
                        } else if (position == 2) {
                            Ace.client().nClick("GNB", "gnb", "gnb.my", "");
                        }
                        viewPager.setCurrentItem(position);

                    }
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        int size = gnbItems.size();

        for(int n = 0; n < size ; n++) {
            View each = gnbItems.get(n);
            if(n == i) {
                each.setSelected(true);
            } else {
                each.setSelected(false);
            }

            // hideNewMark clears hasNewPush, so the refresh is posted at most once per selection
            // even though the check runs inside the loop.
            if(i == MY_TOSS_POSITION && hasNewPush) {
                EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
                hideNewMark();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * hasNewPush is the flag onPageSelected checks before refreshing the My page.
     */
    public void showNewMark() {
        hasNewPush = true;
        gnbMytossNewImage.setVisibility(View.VISIBLE);
    }

    public void hideNewMark() {
        hasNewPush = false;
        gnbMytossNewImage.setVisibility(View.GONE);
    }
}
