/*
 * Adapter for a sticky-header list of recent contacts that has a single section. getView reuses
 * row views through a FriendItemViewHolder kept in the view tag. fillViewHolder binds the name, a
 * category icon chosen by contact type, the optional phone number, a photo with group or person
 * placeholders, and the check state read from the shared CheckedContactManager. Every row has
 * header id 0, so one header shows the recent-friends title with the total count, and
 * changeAllData replaces the contents with a single change notification.
 */
package com.linecorp.toss.ui.share;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.linecorp.toss.R;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.search.ContactType;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.common.CheckedContactManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RecentFriendsAdapter extends ArrayAdapter<Contact> implements StickyListHeadersAdapter {
	private final ImageLoader imageLoader;
	private final CheckedContactManager checkedContactManager;
	/**
	 * Placeholders for person contacts; lineGroupImageOptions uses group placeholders instead.
	 * Both are built once per adapter and reused for every row.
	 */
	private final DisplayImageOptions imageOptions;
    private final DisplayImageOptions lineGroupImageOptions;

	public RecentFriendsAdapter(Context context) {
		super(context, 0);

		imageLoader = ImageLoader.getInstance();
		checkedContactManager = CheckedContactManager.getInstance();

		imageOptions = createContactDisplayImageOptions();
        lineGroupImageOptions = createLineGroupProfileDisplayImageOptions();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = v;
		Contact contact = getItem(position);
		FriendItemViewHolder viewHolder = null;

		// A null convertView means a new row, whose holder is created and stored in its tag. A
		// recycled row gets its holder back from the tag, so its fields are all rebound below.
		if (view == null) {
			view = inflateView(parent);
			viewHolder = FriendItemViewHolder.valueOf(view);

			view.setTag(viewHolder);
		} else {
			viewHolder = (FriendItemViewHolder) view.getTag();
		}

		fillViewHolder(viewHolder, contact);

		return view;
	}

	/**
	 * Rows are recycled between contacts, so the group mark, phone visibility and toggle state are
	 * set on both paths of each check rather than only when they differ from the layout.
	 */
	private void fillViewHolder(FriendItemViewHolder viewHolder, Contact contact) {
		viewHolder.displayName.setText(contact.getDisplayName());

		ContactType contactType = contact.getContactType();
		// LINE users and LINE groups share the LINE icon; only groups show the group mark.
		if (ContactType.LINE == contactType) {
			viewHolder.friendCategory.setImageResource(R.drawable.my_prfl_ic_line);
            viewHolder.lineGroupMark.setVisibility(View.GONE);
		} else if (ContactType.LINE_GROUP == contactType) {
			viewHolder.friendCategory.setImageResource(R.drawable.my_prfl_ic_line);
            viewHolder.lineGroupMark.setVisibility(View.VISIBLE);
		} else if (ContactType.TOSS == contactType) {
			viewHolder.friendCategory.setImageResource(R.drawable.my_prfl_ic_toss);
            viewHolder.lineGroupMark.setVisibility(View.GONE);
		} else if (ContactType.CONTACTS == contactType) {
			viewHolder.friendCategory.setImageResource(R.drawable.my_prfl_ic_sms);
            viewHolder.lineGroupMark.setVisibility(View.GONE);
		} else {
            viewHolder.lineGroupMark.setVisibility(View.GONE);
        }

		Contact.PhoneNumber phoneNumber = contact.getPhoneNumber();
		// Contacts without a phone number hide the phone line completely.
		if (phoneNumber != null) {
			viewHolder.displayPhone.setVisibility(View.VISIBLE);
			viewHolder.displayPhone.setText(phoneNumber.getNumber());
		} else {
			viewHolder.displayPhone.setVisibility(View.GONE);
		}

		String thumbnailUri = contact.getPhotoThumbnailUri();
        // Groups get the group placeholder while loading, for an empty URI, and when loading
        // fails.
        if (ContactType.LINE_GROUP == contact.getContactType()) {
            imageLoader.displayImage(thumbnailUri, viewHolder.displayPhoto, lineGroupImageOptions);
        } else {
            imageLoader.displayImage(thumbnailUri, viewHolder.displayPhoto, imageOptions);
        }

		if (checkedContactManager.isItemChecked(contact) == true) {
			viewHolder.toggleButton.setChecked(true);
		} else {
			viewHolder.toggleButton.setChecked(false);
		}
	}

    private View inflateView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.share_friend_item, parent, false);
    }

    @Override
	public View getHeaderView(int position, View v, ViewGroup parent) {
		View view = v;
		FriendHeaderViewHolder viewHolder = null;

		// Create header ViewHolder
		if (view == null) {
			view = inflateHeaderView(parent);
			viewHolder = FriendHeaderViewHolder.valueOf(view);

			view.setTag(viewHolder);
		} else {
			viewHolder = (FriendHeaderViewHolder) view.getTag();
		}

		Resources res = getContext().getResources();

		viewHolder.categoryName.setText(res.getString(R.string.recent_friend));
		// The one header covers the whole list, so the count shown is getCount(), the number of
		// recent contacts.
		viewHolder.categoryCount.setText(res.getString(R.string.pretty_count, getCount()));

		return view;
	}

    private View inflateHeaderView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.share_friend_section, parent, false);
    }

    private DisplayImageOptions createContactDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.frnd_prfl_nopic)
                .showImageForEmptyUri(R.drawable.frnd_prfl_nopic)
                .showImageOnFail(R.drawable.frnd_prfl_nopic)
                .cacheInMemory(true);
        return builder.build();
    }

    private DisplayImageOptions createLineGroupProfileDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.frnd_prfl_nopic_group)
                .showImageForEmptyUri(R.drawable.frnd_prfl_nopic_group)
                .showImageOnFail(R.drawable.frnd_prfl_nopic_group)
                .cacheInMemory(true);
        return builder.build();
    }

	@Override
	public long getHeaderId(int position) {
		// Returning the same id for every position puts all rows under one header.
		return 0L;
	}

	public boolean isHeaderShow() {
		return true;
	}

	public void changeAllData(List<Contact> recentFriends) {
		// Automatic notification is turned off so that clear and addAll do not each trigger a
		// redraw; ArrayAdapter's notifyDataSetChanged turns it back on and redraws once.
		setNotifyOnChange(false);
		clear();
		// A null or empty list simply leaves the adapter empty.
		if (CollectionUtils.isNotEmpty(recentFriends)) {
			addAll(recentFriends);
		}
		notifyDataSetChanged();
	}
}
