/*
 * Supplies the detail ViewPager with one DetailViewFragment per media item, created on demand from
 * the list given to the constructor, which is kept by reference and not copied.
 */
package com.linecorp.toss.ui.detail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.linecorp.toss.core.localmedia.TossMediaItem;

import java.util.List;

/**
 * 디테일 뷰 ViewPager용 pagerAdapter.
 */
public class DetailFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private List<? extends TossMediaItem> items;

    public DetailFragmentPagerAdapter(final FragmentManager fm, final List<? extends TossMediaItem> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(final int position) {
        return DetailViewFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Matches by equals and returns -1 when the item is not in the list.
     */
    public int getItemIndex(final TossMediaItem item) {
        return items.indexOf(item);
    }
}
