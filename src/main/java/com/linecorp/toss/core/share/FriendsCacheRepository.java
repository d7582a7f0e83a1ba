/*
 * Keeps several friend lists on disk in one SingleValueDiskCache, each list stored whole under its
 * own string key, and reads a missing key back as an empty list. The line, favorite, group and
 * toss lists are replaced outright by their put methods. The recent list changes only through
 * addToRecent, which moves newly used contacts to the front and caps the list at
 * MAX_RECENT_FRIENDS, and through refreshRecent, which drops recent entries that are no longer in
 * a given full friend list. All writes go through put, so every stored list must be Serializable.
 */
package com.linecorp.toss.core.share;

import android.content.Context;

import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.support.cache.CacheSpec;
import com.linecorp.toss.support.cache.CacheStorageType;
import com.linecorp.toss.support.cache.SingleValueDiskCache;
import com.linecorp.toss.support.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendsCacheRepository {
    private static final int CACHE_VERSION = 1;
    /**
     * Upper bound on the stored recent list; addToRecent keeps only the first 50 entries, which
     * are the newest.
     */
    private static final int MAX_RECENT_FRIENDS = 50;
    private static final long ONE_MEGA_BYTES = 1024 * 1024;

    private static final String CACHE_DIRECTORY = "friends";

    /*
     * 친구목록을 캐싱하는 파일에 쓰는 상수
     */
    private static final String RECENT_FRIENDS_KEY = "recent_friends";
    private static final String LINE_FRIENDS_KEY = "line_friends";
    private static final String LINE_FAVORITE_FRIENDS_KEY = "line_favorite_friends";
    private static final String LINE_GROUP_FRIENDS_KEY = "line_group_friends";
    private static final String TOSS_FRIENDS_KEY = "toss_friends";

    private final SingleValueDiskCache diskCache;

    public FriendsCacheRepository(Context applicationContext) {
        this.diskCache = new SingleValueDiskCache(applicationContext, createCacheSpec());
    }

    private CacheSpec createCacheSpec() {
        // Internal storage under the friends directory, with a size argument of 10 * 1,048,576
        // bytes (10 MB).
        return new CacheSpec(
                CacheStorageType.INTERNAL, CACHE_DIRECTORY, CACHE_VERSION,
                    10 * ONE_MEGA_BYTES, true);
    }

    public List<Contact> getRecentFriends() {
        return get(RECENT_FRIENDS_KEY);
    }

    public List<Contact> getLineFriends() {
        return get(LINE_FRIENDS_KEY);
    }

    public List<Contact> getLineFavoriteFriends() {
        return get(LINE_FAVORITE_FRIENDS_KEY);
    }

    public List<Contact> getLineGroupFriends() {
        return get(LINE_GROUP_FRIENDS_KEY);
    }

    public List<Contact> getTossFriends() {
        return get(TOSS_FRIENDS_KEY);
    }

    public void putLineFriends(List<Contact> friends) {
        put(LINE_FRIENDS_KEY, friends);
    }

    /**
     * Rewrites the recent list so it keeps only the contacts that also appear in allFriends, in
     * their cached order. Matching uses Contact equals and hashCode through a HashSet. For
     * example, cached [A, B, C] with allFriends [C, A] stores [A, C]. If nothing is cached, an
     * empty list is stored.
     */
    public void refreshRecent(List<Contact> allFriends) {
        final List<Contact> recentFriends = getRecentFriends();
        // Remembers each contact's position in the cached list so the sort below can restore that
        // order.
        final Map<Contact, Integer> indexByContact = new HashMap<Contact, Integer>(
                recentFriends.size());
        for (int i = 0, n = recentFriends.size(); i < n; ++i) {
            indexByContact.put(recentFriends.get(i), i);
        }

        List<Contact> newRecentFriends = new ArrayList<Contact>();
        Set<Contact> allFriendSet = new HashSet<Contact>(allFriends);
        for (Contact recent : recentFriends) {
            if (allFriendSet.contains(recent)) {
                newRecentFriends.add(recent);
            }
        }

        Collections.sort(newRecentFriends, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                Integer leftIndex = indexByContact.get(lhs);
                Integer rightIndex = indexByContact.get(rhs);
                // Every contact in newRecentFriends came from recentFriends, so both lookups find
                // an index. A null pair returns 0, and because Collections.sort is stable that
                // pair keeps its current order.
                if (leftIndex == null || rightIndex == null) {
                    return 0;
                }
                return leftIndex.compareTo(rightIndex);
            }
        });

        put(RECENT_FRIENDS_KEY, newRecentFriends);
    }

    public void putLineFavoriteFriends(List<Contact> friends) {
        put(LINE_FAVORITE_FRIENDS_KEY, friends);
    }

    public void putLineGroupFriends(List<Contact> friends) {
        put(LINE_GROUP_FRIENDS_KEY, friends);
    }

    public void putTossFriends(List<Contact> friends) {
        put(TOSS_FRIENDS_KEY, friends);
    }

    /**
     * New friends go into the set before the old ones, and a LinkedHashSet keeps the first
     * occurrence, so a re-used contact moves to the front without duplication. For example, old
     * [A, B, C] plus friends [C, D] gives [C, D, A, B]. A null or empty argument rewrites the old
     * list unchanged.
     */
    public void addToRecent(Collection<Contact> friends) {
        // 기존에 recent 에 저장된 데이터를 온전하게 유지하기 위해 복원함
        List<Contact> oldContacts = getRecentFriends();
        // Recent 셋을 유지하기 위해서 순서를 보장하는 LinkedHashSet 을 사용함
        Set<Contact> newContactSet = new LinkedHashSet<>();

        if (CollectionUtils.isNotEmpty(friends)) {
            newContactSet.addAll(friends);
        }
        if (CollectionUtils.isNotEmpty(oldContacts)) {
            newContactSet.addAll(oldContacts);
        }

        int newRecentSize = newContactSet.size();
        List<Contact> newContacts = new ArrayList<>(newContactSet);

        // 최대 보관수(MAX_RECENT_FRIENDS 개) 를 넘을 경우 앞쪽으로 자름. 어차피 맨 앞쪽이 최신 내역이 되도록 구성하였음.
        if (newRecentSize > MAX_RECENT_FRIENDS) {
            // The list is copied because subList is a view that is not Serializable, and put casts
            // to Serializable. For example, 48 old and 5 new distinct contacts give 53, and the 3
            // oldest are dropped.
            List<Contact> shrinkContacts = new ArrayList<>(newContacts.subList(0, MAX_RECENT_FRIENDS));
            put(RECENT_FRIENDS_KEY, shrinkContacts);
        } else {
            put(RECENT_FRIENDS_KEY, newContacts);
        }
    }

    /**
     * 캐싱된 친구목록 데이터를 모두 삭제합니다.
     */
    public void deleteAll() {
        diskCache.deleteAll();
    }

    @SuppressWarnings("unchecked")
    private List<Contact> get(String key) {
        // A missing key becomes Collections.emptyList(), which is immutable, so callers must copy
        // the result before changing it.
        Object result = diskCache.get(key);
        if (result == null) {
            result = Collections.emptyList();
        } else {
            // A stored value that is not a List fails here with ClassCastException; the element
            // type is not checked.
            result = (List<Contact>) result;
        }
        return (List<Contact>) result;
    }

    private void put(String key, List<Contact> friends) {
        // A list type that is not Serializable throws ClassCastException here instead of being
        // written.
        diskCache.put(key, (Serializable) friends);
    }
}
