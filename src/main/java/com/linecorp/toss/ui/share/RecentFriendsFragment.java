/*
 * Shows the recent contacts kept in FriendsCacheRepository as a selectable list. After the
 * activity is created, it attaches RecentFriendsAdapter, loads the cached list, posts
 * RECENT_LOADED with whether any recent contacts exist, and toggles the empty view. Later,
 * RECENT_REFRESH and RELOAD_FRIENDS events reread the cache, while FRIENDS_ALL_REFRESH only
 * redraws check states. It adds nothing to search, since getSearchTargetFriends returns an empty
 * list.
 */
package com.linecorp.toss.ui.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.share.FriendsCacheRepository;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.common.CheckedContactManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

public class RecentFriendsFragment extends FriendsBaseFragment {

	private FriendsCacheRepository friendsCacheRepository;
	private List<Contact> recentFriends;

    private RecentFriendsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        friendsCacheRepository = new FriendsCacheRepository(TossApplication.getInstance().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_contact, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new RecentFriendsAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = adapter.getItem(position);

                CheckedContactManager checkedContactManager = CheckedContactManager.getInstance();
                // Logged only when the contact is not yet checked, that is, before checkContact
                // changes its state.
                if (checkedContactManager.isItemChecked(contact) == false) {
                    Ace.client().nClick("Select friends", "sel", "sel.recent", "");
                }

                checkContact(contact);
                // Lets each friend list, this one included through processEvent, redraw the new
                // check state.
                EventBusProvider.getInstance().post(new ShareFriendsEvent(ShareFriendsEvent.EventType.FRIENDS_ALL_REFRESH, null));
            }
        });

        // Recent contacts come only from the cache, read synchronously here; no network request is
        // made.
        recentFriends = friendsCacheRepository.getRecentFriends();
        if (CollectionUtils.isEmpty(recentFriends)) {
            // The boolean tells subscribers whether the recent list has any entries.
            EventBusProvider.getInstance().post(new ShareFriendsEvent(ShareFriendsEvent.EventType.RECENT_LOADED, false));
        } else {
            EventBusProvider.getInstance().post(new ShareFriendsEvent(ShareFriendsEvent.EventType.RECENT_LOADED, true));
        }

        adapter.changeAllData(recentFriends);
        checkEmptyAndChangeVisibility();
    }

    /**
     * Unlike the first load, a reload does not post RECENT_LOADED again.
     */
    private void reloadFriends() {
        recentFriends = friendsCacheRepository.getRecentFriends();
        adapter.changeAllData(recentFriends);
        checkEmptyAndChangeVisibility();
    }

    @Override
    public List<Contact> getSearchTargetFriends() {
        // Recent contacts are left out of the search targets; Collections.emptyList is immutable,
        // so a caller must copy it before adding to it.
        return Collections.emptyList();
    }

    @Override
    public int findNoFriendsTitleId() {
        return R.string.no_recent_list;
    }

    @Subscribe
    public void processEvent(ShareFriendsEvent event) {
        ShareFriendsEvent.EventType eventType = event.getEventType();
        if (ShareFriendsEvent.EventType.FRIENDS_ALL_REFRESH == eventType) {
            adapter.notifyDataSetChanged();
        } else if(ShareFriendsEvent.EventType.RECENT_REFRESH == eventType
                || ShareFriendsEvent.EventType.RELOAD_FRIENDS == eventType) {
            reloadFriends();
        }
    }

    private void checkEmptyAndChangeVisibility() {
        // A null cache result and an empty one both show the empty view.
        if (CollectionUtils.isEmpty(recentFriends)) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }
}
