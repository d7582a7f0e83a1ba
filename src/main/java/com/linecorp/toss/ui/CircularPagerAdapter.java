/*
 * Supplies the three fixed main pages (location, timeline, my page) to a ViewPager. The
 * position-to-fragment map is filled once in the constructor. Other code asks the adapter for page
 * indices and whether a fragment sits at a given position.
 */
package com.linecorp.toss.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.location.LocationMainFragment;
import com.linecorp.toss.ui.mytoss.MyTossFragment;
import com.linecorp.toss.ui.timeline.TimeLineFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircularPagerAdapter extends FragmentPagerAdapter {

    private static final int NUM_ITEMS = 3;

    private static final int LOCATION_INDEX = 0;
    private static final int TIMELINE_INDEX = 1;
    private static final int MYTOSS_INDEX = 2;

    /**
     * Keyed by the page index constants below, one fragment per index.
     */
    private Map<Integer, CircularPagerFragment> fragmentByIndex = new HashMap<>();

    public CircularPagerAdapter(FragmentManager fm) {
        super(fm);

        // A non-empty list means the fragments already exist in the manager, for example after
        // state restore, so they are reused rather than recreated.
        List<Fragment> fragments = fm.getFragments();
        if (CollectionUtils.isEmpty(fragments)) {
            fragmentByIndex.put(LOCATION_INDEX, new LocationMainFragment());
            fragmentByIndex.put(TIMELINE_INDEX, new TimeLineFragment());
            fragmentByIndex.put(MYTOSS_INDEX, new MyTossFragment());
        } else {
            for (Fragment each : fragments) {
                // The cast comes before the type checks, so every fragment held by this manager
                // must be a CircularPagerFragment or a ClassCastException is thrown.
                CircularPagerFragment target = (CircularPagerFragment) each;
                if (each instanceof LocationMainFragment) {
                    fragmentByIndex.put(LOCATION_INDEX, target);
                } else if (each instanceof TimeLineFragment) {
                    fragmentByIndex.put(TIMELINE_INDEX, target);
                } else if (each instanceof MyTossFragment) {
                    fragmentByIndex.put(MYTOSS_INDEX, target);
                }
            }
        }
    }

    @Override
    public CircularPagerFragment getItem(int position) {
        return fragmentByIndex.get(position);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, position, object);
        fragmentByIndex.remove(position);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    /**
     * Used by pages to check whether a broadcast event names their own position. For example, a
     * TimeLineFragment matches only position 1.
     */
    public boolean isTargetFragment(CircularPagerFragment targetFragment, int position) {
        return (targetFragment instanceof TimeLineFragment && position == TIMELINE_INDEX) ||
                (targetFragment instanceof LocationMainFragment && position == LOCATION_INDEX) ||
                (targetFragment instanceof MyTossFragment && position == MYTOSS_INDEX);
    }

    public int findLocationIndex() {
        return LOCATION_INDEX;
    }

    public int findTimeLineIndex() {
        return TIMELINE_INDEX;
    }

    public int findMyTossIndex() {
        return MYTOSS_INDEX;
    }

}
