/*
 * Backs a sticky-header list of searched contacts: changeAllData swaps in a new result set,
 * getView binds each Contact to a recycled friend row, and getHeaderView draws one header above
 * the rows. Each row's toggle comes from the shared CheckedContactManager singleton, so it shows
 * whether that contact is currently checked there. Profile photos load asynchronously through the
 * shared ImageLoader with one set of options built at construction.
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

public class SearchFriendsAdapter extends ArrayAdapter<Contact> implements StickyListHeadersAdapter {
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final CheckedContactManager checkedContactManager = CheckedContactManager.getInstance();
    /**
     * Built once in the constructor and reused for every row, so each bind shows my_prfl_nopic
     * while loading, for an empty URI and on failure, and caches decoded bitmaps in memory.
     */
    private final DisplayImageOptions imageOptions;

    public SearchFriendsAdapter(Context context) {
        // Resource id 0 is passed because getView inflates rows itself, so ArrayAdapter's default
        // view creation is never used.
        super(context, 0);
        this.imageOptions = createContactDisplayImageOptions();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Contact contact = getItem(position);
        FriendItemViewHolder viewHolder;
        // A null convertView means the list has no row to recycle, so a new row is inflated and
        // its FriendItemViewHolder is stored in the tag; recycled rows reuse that holder instead
        // of looking their views up again.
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
     * Every view in the holder is set on each bind, in both branches, because a recycled row still
     * shows the previous contact's name, phone, photo and checked state.
     */
    private void fillViewHolder(FriendItemViewHolder viewHolder, Contact contact) {
        viewHolder.displayName.setText(contact.getDisplayName());

        ContactType contactType = contact.getContactType();
        // LINE and LINE_GROUP share the LINE icon and differ only in lineGroupMark; a type that
        // matches none of the four branches leaves the icon and mark as the recycled row had them.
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
        }

        Contact.PhoneNumber phoneNumber = contact.getPhoneNumber();
        if (phoneNumber != null) {
            viewHolder.displayPhone.setVisibility(View.VISIBLE);
            viewHolder.displayPhone.setText(phoneNumber.getNumber());
        } else {
            viewHolder.displayPhone.setVisibility(View.GONE);
        }

        String thumbnailUri = contact.getPhotoThumbnailUri();
        // The loader shows the placeholder first and fills in the photo later; a null thumbnail
        // URI gets the empty-URI placeholder.
        this.imageLoader.displayImage(thumbnailUri, viewHolder.displayPhoto, imageOptions);

        if (checkedContactManager.isItemChecked(contact)) {
            viewHolder.toggleButton.setChecked(true);
        } else {
            viewHolder.toggleButton.setChecked(false);
        }
    }

    private View inflateView(ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself, but parent is still
        // passed so the layout root's layout params are applied.
        return LayoutInflater.from(getContext()).inflate(R.layout.share_friend_item, parent, false);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FriendHeaderViewHolder viewHolder;
        if (view == null) {
            view = inflateHeaderView(parent);
            viewHolder = FriendHeaderViewHolder.valueOf(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (FriendHeaderViewHolder) view.getTag();
        }

        Resources resources = getContext().getResources();
        viewHolder.categoryName.setText(resources.getString(R.string.friend));
        // getCount is the number of contacts loaded, so with 12 search results the header shows
        // the friend label and 12.
        viewHolder.categoryCount.setText(String.valueOf(getCount()));
        return view;
    }

    private View inflateHeaderView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.share_friend_section, parent, false);
    }

    /**
     * Every position returns the same id 0, so StickyListHeaders treats all rows as one section
     * under one header.
     */
    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    public boolean isHeaderShow() {
        return true;
    }

    private DisplayImageOptions createContactDisplayImageOptions() {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.my_prfl_nopic)
                .showImageForEmptyUri(R.drawable.my_prfl_nopic)
                .showImageOnFail(R.drawable.my_prfl_nopic)
                .cacheInMemory(true);
        return builder.build();
    }

    /**
     * Notification is switched off so clear and addAll do not each refresh the list; the single
     * notifyDataSetChanged call redraws once and, in ArrayAdapter, turns automatic notification
     * back on. A null or empty list leaves the adapter empty.
     */
    public void changeAllData(final List<Contact> searchedFriends) {
        setNotifyOnChange(false);
        clear();
        if (CollectionUtils.isNotEmpty(searchedFriends)) {
            addAll(searchedFriends);
        }
        notifyDataSetChanged();
    }
}
