/*
 * Lists the user's LINE favorites, groups and friends so they can be picked in a share screen.
 * When the activity is created, reloadFriends shows the three cached lists at once and then asks
 * the LINE SDK ApiClient for each category in pages of REQUEST_LINE_FRIEND_NUM. Each category's
 * listener appends its page to a field list and asks for the next page until the server total is
 * reached. It then sorts and caches the list, hands it to the adapter on the main thread and
 * reports completion. Once all three categories have reported, the empty view is toggled and a
 * LOAD_COMPLETE event is posted; each reload advances loadGeneration so replies from an earlier
 * load are dropped.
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
import com.linecorp.toss.core.search.ContactType;
import com.linecorp.toss.core.share.FriendsCacheRepository;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.ServerErrorUtil;
import com.linecorp.toss.ui.common.CheckedContactManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.model.Group;
import jp.line.android.sdk.model.Groups;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

import retrofit.android.MainThreadExecutor;

public class LineFriendsFragment extends FriendsBaseFragment {
	private static final String LOG_TAG = LineFriendsFragment.class.getSimpleName();

    /**
     * Page size for every LINE SDK request; the first page starts at index 1, and each next start
     * is the count already collected plus one.
     */
    private static final int REQUEST_LINE_FRIEND_NUM = 20;

	/**
	 * Supplies cached lists for immediate display in reloadFriends and stores each category once
	 * it has been fully loaded.
	 */
	private FriendsCacheRepository friendsCacheRepository;

    /**
     * Used so that adapter changes made from the SDK listeners run on the main thread.
     */
    private MainThreadExecutor mainThreadExecutor;

	/**
	 * Names the category that a listener reports to completeFriendsLoading.
	 */
	public enum LineFriendType {
		LINE_FAVORITE, LINE_GROUP, LINE_FRIEND
	}

	/**
	 * Contacts gathered from the network for the current load. They are reset to empty on each
	 * reload and filled page by page by the listeners, so the cached lists shown earlier are not
	 * in them.
	 */
	private List<Contact> lineFavorites;
	private List<Contact> lineGroups;
	private List<Contact> lineFriends;

	/**
	 * Set for a category when its last page has been processed; reloadFriends clears all three,
	 * and so does completeFriendsLoading once it sees all three set.
	 */
	private boolean loadCompleteLineFavorite;
	private boolean loadCompleteLineGroups;
	private boolean loadCompleteLineFriends;

	/**
	 * Advanced on each reload; listeners from an earlier load see a different value and stop.
	 */
	private volatile int loadGeneration;

    /**
     * Created in onActivityCreated, so reloadFriends must not run before then.
     */
    private LineFriendsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        friendsCacheRepository = new FriendsCacheRepository(TossApplication.getInstance().getApplicationContext());
        mainThreadExecutor = new MainThreadExecutor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_contact, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new LineFriendsAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact) adapter.getItem(position);

                CheckedContactManager checkedContactManager = CheckedContactManager.getInstance();
                // The selection is logged only when the contact is not yet checked, before
                // checkContact changes its state; LINE users and LINE groups are logged under
                // different tags, and other types not at all.
                if (checkedContactManager.isItemChecked(contact) == false) {
                    ContactType contactType = contact.getContactType();
                    if (ContactType.LINE == contactType) {
                        Ace.client().nClick("Select friends", "sel", "sel.lfriends", "");
                    } else if (ContactType.LINE_GROUP == contactType) {
                        Ace.client().nClick("Select friends", "sel", "sel.group", "");
                    }
                }

                checkContact(contact);
                // LineFriendsFragment and RecentFriendsFragment both redraw on this event, so the
                // changed check state appears in each list, this one included, through
                // processEvent.
                EventBusProvider.getInstance().post(new ShareFriendsEvent(ShareFriendsEvent.EventType.FRIENDS_ALL_REFRESH, null));
            }
        });

        // Must follow the adapter creation above, since reloadFriends fills the adapter.
        reloadFriends();
    }

    /**
     * Restarts loading. Advancing loadGeneration makes listeners from an earlier load ignore their
     * replies, and the flags and field lists are reset before any new request so new pages are
     * never appended to old data.
     */
    private void reloadFriends() {
        loadGeneration++;
        loadCompleteLineFavorite = false;
        loadCompleteLineGroups = false;
        loadCompleteLineFriends = false;
        lineFavorites = new ArrayList<Contact>();
        lineFriends = new ArrayList<Contact> ();
        lineGroups = new ArrayList<Contact>();

        // These locals shadow the fields. The cached lists go only to the adapter, so the screen
        // fills at once while the fields stay empty until network pages arrive.
        List<Contact> lineFavorites = friendsCacheRepository.getLineFavoriteFriends();
        List<Contact> lineGroup = friendsCacheRepository.getLineGroupFriends();
        List<Contact> lineFriends = friendsCacheRepository.getLineFriends();
        adapter.changeLineFavorites(lineFavorites);
        adapter.changeLineGroups(lineGroup);
        adapter.changeLineFriends(lineFriends);

        // The three categories are requested side by side, each from index 1. An exception is only
        // logged, and any request after the failing one is not made, so the cached lists stay on
        // screen.
        try {
            ApiClient apiClient = LineSdkContextManager.getSdkContext().getApiClient();
            apiClient.getFavoriteFriends(1, REQUEST_LINE_FRIEND_NUM, new LineFavoriteFriendsListener(apiClient));
            apiClient.getGroups(1, REQUEST_LINE_FRIEND_NUM, new LineGroupsListener(apiClient));
            apiClient.getFriends(1, REQUEST_LINE_FRIEND_NUM, new LineFriendsListener(apiClient));
        } catch (Exception e) {
            TossLog.e(LOG_TAG, "requestLineFriends ERROR", e);
        }
    }

    @Override
    public List<Contact> getSearchTargetFriends() {
        // Builds a new list of favorites, then groups, then friends, taken only from the
        // network-loaded fields; right after a reload it is empty even though cached contacts are
        // displayed.
        List<Contact> result = new ArrayList<Contact>(lineFavorites);
        result.addAll(lineGroups);
        result.addAll(lineFriends);
        return result;
    }

    @Override
    public int findNoFriendsTitleId() {
        return R.string.no_line_list;
    }

    /**
     * Collects favorite friends page by page; each follow-up page gets a new listener that shares
     * the same apiClient and field list.
     */
    private class LineFavoriteFriendsListener implements ApiRequestFutureListener<Users> {
        private final ApiClient apiClient;

        /**
         * Captures the generation current when the listener is built; a follow-up page listener
         * created during the same load captures the same value.
         */
        private final int generation = loadGeneration;

        public LineFavoriteFriendsListener(ApiClient apiClient) {
            this.apiClient = apiClient;
        }

        @Override
        public void requestComplete(ApiRequestFuture<Users> future) {
            // A reload since this request makes the values differ. For example, the listener was
            // created at 3 and a reload raised the counter to 4, so the reply is dropped instead
            // of being added to the new empty list.
            if (generation != loadGeneration) {
                return;
            }
            // Only a SUCCESS status is processed.
            switch (future.getStatus()) {
                case SUCCESS:
                    // A channel API error is passed to ServerErrorUtil; the response is still read
                    // below.
                    if (ServerErrorUtil.isCannelApiError(getActivity(), future)) {
                        ServerErrorUtil.channelApiErrorHandler(future.getCause());
                    }

                    Users users = future.getResponseObject();
                    // A null response or an empty page ends paging for this category, so an
                    // account with no favorites still reports completion.
                    if (users != null && CollectionUtils.isEmpty(users.userList) == false) {
                        for (User user : users.userList) {
                            lineFavorites.add(Contact.valueOfLine(user, true));
                        }

                        // Paging example with a total of 45: the first two pages of 20 bring the
                        // size to 20 and then 40, and the next requests start at 21 and then 41. A
                        // last page of 5 brings the size to 45, which is not below the total, so
                        // the list is finalized.
                        if (lineFavorites.size() < users.total) {
                            apiClient.getFavoriteFriends(lineFavorites.size() + 1, REQUEST_LINE_FRIEND_NUM, new LineFavoriteFriendsListener(apiClient));
                        } else {
                            refreshLineFavorites();
                        }
                    } else {
                        refreshLineFavorites();
                    }
                    break;
            }
        }

        /**
         * Sorts and caches on the listener's thread, then posts the adapter update to the main
         * thread; the adapter receives this field list itself.
         */
        private void refreshLineFavorites() {
            Collections.sort(lineFavorites, ContactComparator.CONTACT_COMPARATOR);
            friendsCacheRepository.putLineFavoriteFriends(lineFavorites);

            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    adapter.changeLineFavorites(lineFavorites);
                }
            });

            // Completion is reported right away, without waiting for the posted adapter update to
            // run.
            completeFriendsLoading(LineFriendType.LINE_FAVORITE);
        }
    }

    /**
     * Same paging scheme as the favorites, applied to groups, with the start index continuing
     * after the last group received.
     */
    private class LineGroupsListener implements ApiRequestFutureListener<Groups> {
        private final ApiClient apiClient;

        private final int generation = loadGeneration;

        public LineGroupsListener(ApiClient apiClient) {
            this.apiClient = apiClient;
        }

        @Override
        public void requestComplete(ApiRequestFuture<Groups> future) {
            if (generation != loadGeneration) {
                return;
            }
            switch (future.getStatus()) {
                case SUCCESS:
                    if (ServerErrorUtil.isCannelApiError(getActivity(), future)) {
                        ServerErrorUtil.channelApiErrorHandler(future.getCause());
                    }

                    Groups groups = future.getResponseObject();
                    if (groups != null && CollectionUtils.isEmpty(groups.groupList) == false) {
                        for (Group group : groups.groupList) {
                            lineGroups.add(Contact.valueOfLineGroup(group));
                        }

                        if (lineGroups.size() < groups.total) {
                            apiClient.getGroups(lineGroups.size() + 1, REQUEST_LINE_FRIEND_NUM, new LineGroupsListener(apiClient));
                        } else {
                            refreshLineGroups();
                        }
                    } else {
                        refreshLineGroups();
                    }
                    break;
            }
        }

        private void refreshLineGroups() {
            Collections.sort(lineGroups, ContactComparator.CONTACT_COMPARATOR);
            friendsCacheRepository.putLineGroupFriends(lineGroups);

            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    adapter.changeLineGroups(lineGroups);
                }
            });

            completeFriendsLoading(LineFriendType.LINE_GROUP);
        }
    }

    /**
     * Same paging scheme for ordinary friends; Contact.valueOfLine gets false here, where the
     * favorites listener passes true.
     */
    private class LineFriendsListener implements ApiRequestFutureListener<Users> {
        private final ApiClient apiClient;

        private final int generation = loadGeneration;

        public LineFriendsListener(ApiClient apiClient) {
            this.apiClient = apiClient;
        }

        @Override
        public void requestComplete(ApiRequestFuture<Users> future) {
            if (generation != loadGeneration) {
                return;
            }
            switch (future.getStatus()) {
                case SUCCESS:
                    if (ServerErrorUtil.isCannelApiError(getActivity(), future)) {
                        ServerErrorUtil.channelApiErrorHandler(future.getCause());
                    }

                    Users users = future.getResponseObject();
                    if (users != null && CollectionUtils.isEmpty(users.userList) == false) {
                        for (User user : users.userList) {
                            lineFriends.add(Contact.valueOfLine(user, false));
                        }

                        if (lineFriends.size() < users.total) {
                            apiClient.getFriends(lineFriends.size() + 1, REQUEST_LINE_FRIEND_NUM, new LineFriendsListener(apiClient));
                        } else {
                            refreshLineFriends();
                        }
                    } else {
                        refreshLineFriends();
                    }
                    break;
            }
        }

        private void refreshLineFriends() {
            Collections.sort(lineFriends, ContactComparator.CONTACT_COMPARATOR);
            friendsCacheRepository.putLineFriends(lineFriends);

            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    adapter.changeLineFriends(lineFriends);
                }
            });

            completeFriendsLoading(LineFriendType.LINE_FRIEND);
        }
    }

    /**
     * FRIENDS_ALL_REFRESH only redraws the rows to show current check states, while RELOAD_FRIENDS
     * discards the current load and fetches everything again; other event types are ignored here.
     */
    @Subscribe
    public void processEvent(ShareFriendsEvent event) {
        ShareFriendsEvent.EventType eventType = event.getEventType();
        if (ShareFriendsEvent.EventType.FRIENDS_ALL_REFRESH == eventType) {
            adapter.notifyDataSetChanged();
        } else if (ShareFriendsEvent.EventType.RELOAD_FRIENDS == eventType) {
            reloadFriends();
        }
    }

    /**
     * Called once per category per load; the final step runs when the last of the three categories
     * arrives, whatever their order.
     */
    private void completeFriendsLoading(LineFriendType lineFriendType) {
        if (LineFriendType.LINE_FAVORITE == lineFriendType) {
            loadCompleteLineFavorite = true;
        } else if (LineFriendType.LINE_GROUP == lineFriendType) {
            loadCompleteLineGroups = true;
        } else if (LineFriendType.LINE_FRIEND == lineFriendType) {
            loadCompleteLineFriends = true;
        }

        if (loadCompleteLineFavorite == true && loadCompleteLineGroups == true
                && loadCompleteLineFriends == true) {
            // Cleared so that a later reload has to collect all three completions again before the
            // empty view check and the LOAD_COMPLETE event repeat.
            loadCompleteLineFavorite = false;
            loadCompleteLineGroups = false;
            loadCompleteLineFriends = false;

            // Decided from the network-loaded fields, not from the cached lists shown earlier.
            checkEmptyAndChangeVisibility();

            // Tagged LINE so that subscribers can tell which friend list has finished.
            EventBusProvider.getInstance().post(new ShareFriendsEvent(ShareFriendsEvent.EventType.LOAD_COMPLETE, ShareFriendsEvent.FriendFragmentType.LINE));
        }
    }

    /**
     * Shows the empty view only when all three categories are empty; a single non-empty category
     * hides it.
     */
    private void checkEmptyAndChangeVisibility() {
        if (CollectionUtils.isEmpty(lineFavorites)
                && CollectionUtils.isEmpty(lineGroups)
                && CollectionUtils.isEmpty(lineFriends)) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }
}
