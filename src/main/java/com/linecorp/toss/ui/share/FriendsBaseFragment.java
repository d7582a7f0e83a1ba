package com.linecorp.toss.ui.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.ui.BaseFragment;
import com.linecorp.toss.ui.activity.ShareActivity;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Base of the friends tabs of the share screen. Subclasses inflate fragment_share_contact in
 * onCreateView; listView is bound to its list before onActivityCreated, and an empty view
 * (friends_empty, showing the subclass's no-friends text) lies over the list while it is shown.
 */
public abstract class FriendsBaseFragment extends BaseFragment {

	protected StickyListHeadersListView listView;

	private View emptyView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);

		// The layout's root is a FrameLayout, so the empty view added last covers the list.
		ViewGroup root = (ViewGroup) view;
		emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.friends_empty, root, false);
		emptyView.setVisibility(View.GONE);
		root.addView(emptyView);
	}

	/**
	 * Contacts this tab offers to the friend search of the share screen.
	 */
	public abstract List<Contact> getSearchTargetFriends();

	/**
	 * String resource shown when the tab has no friends.
	 */
	public abstract int findNoFriendsTitleId();

	/**
	 * Checks the contact, or unchecks it if it is checked, on the share screen.
	 */
	protected void checkContact(Contact contact) {
		((ShareActivity) getActivity()).checkContact(contact);
	}

	protected void showEmptyView() {
		TextView noFriendsTitle = (TextView) emptyView.findViewById(R.id.no_friends_title);
		noFriendsTitle.setText(findNoFriendsTitleId());
		emptyView.setVisibility(View.VISIBLE);
	}

	protected void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}
}
