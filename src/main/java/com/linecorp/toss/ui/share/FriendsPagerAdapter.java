/*
 * Supplies the share screen's friend tabs to a ViewPager, choosing which of three fragments appear
 * and in what order from a FriendsMode. The constructor first picks up fragments the
 * FragmentManager already holds, so a recreated screen reuses them, then maps page positions to
 * fragments and titles for the mode. getItem, getCount and getPageTitle read that map and title
 * list, and the index getters tell callers which position each tab landed on.
 */
package com.linecorp.toss.ui.share;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.linecorp.toss.support.util.CollectionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsPagerAdapter extends FragmentPagerAdapter {

    private List<String> titles;
    private RecentFriendsFragment recentFriendsFragment;
    private LineFriendsFragment lineFriendsFragment;
    private ContactFragment contactFriendsFragment;

    /**
     * Page position of each tab; a tab the mode leaves out keeps the int default of 0.
     */
    private int recentIndex;
    private int lineIndex;
    private int contactIndex;

    /**
     * Maps position to fragment; its size is the page count and lines up with titles.
     */
    private final Map<Integer, Fragment> fragmentByIndex;

    private final FriendsMode friendsMode;
    private final FriendsTitle friendsTitle;

    public FriendsPagerAdapter(FragmentManager fm, FriendsMode friendsMode, FriendsTitle friendsTitle) {
        super(fm);
        fragmentByIndex = new HashMap<>();
        this.friendsMode = friendsMode;
        this.friendsTitle = friendsTitle;
        initFriendsFragment(fm);
        initFragmentIndexByMode();
    }

    private void initFriendsFragment(FragmentManager fm) {
        // After state restore the manager may already hold these fragments, and building new ones
        // here would leave a second copy beside the restored one.
        List<Fragment> fragments = fm.getFragments();
        if (CollectionUtils.isEmpty(fragments)) {
            recentFriendsFragment = new RecentFriendsFragment();
            lineFriendsFragment = new LineFriendsFragment();
            contactFriendsFragment = new ContactFragment();
        } else {
            for (Fragment each : fragments) {
                if (each instanceof RecentFriendsFragment) {
                    recentFriendsFragment = (RecentFriendsFragment) each;
                } else if (each instanceof LineFriendsFragment) {
                    lineFriendsFragment = (LineFriendsFragment) each;
                } else if (each instanceof ContactFragment) {
                    contactFriendsFragment = (ContactFragment) each;
                }
            }
            // Any kind not found among the held fragments is created fresh, so all three fields
            // are non-null afterwards.
            if (recentFriendsFragment == null) {
                recentFriendsFragment = new RecentFriendsFragment();
            }
            if (lineFriendsFragment == null) {
                lineFriendsFragment = new LineFriendsFragment();
            }
            if (contactFriendsFragment == null) {
                contactFriendsFragment = new ContactFragment();
            }
        }
    }

    private void initFragmentIndexByMode() {
        if (FriendsMode.FULL == friendsMode) {
            titles = Arrays.asList(friendsTitle.getRecentTitle(),
                                   friendsTitle.getLineTitle(),
                                   friendsTitle.getContactTitle());
            recentIndex = 0;
            lineIndex = 1;
            contactIndex = 2;
            fragmentByIndex.put(recentIndex, recentFriendsFragment);
            fragmentByIndex.put(lineIndex, lineFriendsFragment);
            fragmentByIndex.put(contactIndex, contactFriendsFragment);
        } else if (FriendsMode.GUEST == friendsMode) {
            titles = Arrays.asList(friendsTitle.getRecentTitle(),
                                   friendsTitle.getContactTitle());
            recentIndex = 0;
            contactIndex = 1;
            fragmentByIndex.put(recentIndex, recentFriendsFragment);
            fragmentByIndex.put(contactIndex, contactFriendsFragment);
        } else if (FriendsMode.NO_LOCAL_CONTACT == friendsMode) {
            titles = Arrays.asList(friendsTitle.getRecentTitle(),
                                   friendsTitle.getLineTitle());
            recentIndex = 0;
            lineIndex = 1;
            fragmentByIndex.put(recentIndex, recentFriendsFragment);
            fragmentByIndex.put(lineIndex, lineFriendsFragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance chosen in the constructor rather than a new one;
        // FragmentPagerAdapter asks for it only when no fragment for that position is attached
        // yet.
        return fragmentByIndex.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragmentByIndex.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public int getRecentIndex() {
        return recentIndex;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public int getContactIndex() {
        return contactIndex;
    }
}
