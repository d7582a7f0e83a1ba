/*
 * Feeds a sticky-header list of shareable contacts: TOSS friends first, then local contacts,
 * joined into one backing list that getCount, getItem and getView read by position. Callers hand
 * in whole lists through addAllFriends or the change methods, which rebuild the backing list and
 * end with a single data-change notice. Each row shows name, optional phone, a thumbnail loaded by
 * the shared ImageLoader and a toggle mirroring CheckedContactManager. Headers group rows by
 * contact type and show the size of the matching source list.
 */
package com.linecorp.toss.ui.share;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.linecorp.toss.R;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.search.ContactType;
import com.linecorp.toss.ui.common.CheckedContactManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsFriendsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Changes to allFriends made in clear and addAll hold this lock.
     */
    private final Object lockObject = new Object();
    /**
     * When false, clear and addAll skip their own notices; notifyDataSetChanged sets it back to
     * true, so suppression lasts only until the next notice.
     */
    private boolean notifyOnChange = true;
    private final Context context;
    private final ImageLoader imageLoader;
    private final CheckedContactManager checkedContactManager;
    private final DisplayImageOptions imageOptions;

    /**
     * TOSS friends followed by local contacts; every position the list asks for indexes into this
     * list.
     */
    private List<Contact> allFriends;
    /**
     * Both source lists are kept so a change to one can rebuild allFriends with the other, and so
     * header counts can use their sizes; they start empty so the first change call joins against
     * an empty list.
     */
    private List<Contact> tossFriends;
    private List<Contact> localContacts;

    public ContactsFriendsAdapter(Context context) {
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        this.checkedContactManager = CheckedContactManager.getInstance();
        imageOptions = createContactDisplayImageOptions();
        allFriends = new ArrayList<>();
        tossFriends = Collections.emptyList();
        localContacts = Collections.emptyList();
    }


    @Override
    public int getCount() {
        return allFriends.size();
    }

    @Override
    public Contact getItem(int position) {
        return allFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the source lists are replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View targetView = convertView;
        final Contact contact = getItem(position);
        FriendItemViewHolder holder;
        // Only a freshly inflated row builds a holder; a recycled row brings its holder back
        // through the tag.
        if (targetView == null) {
            targetView = inflateView(parent);
            holder = FriendItemViewHolder.valueOf(targetView);
            targetView.setTag(holder);
        } else {
            holder = (FriendItemViewHolder) targetView.getTag();
        }
        fillViewHolder(holder, contact);

        return targetView;
    }

    private void fillViewHolder(FriendItemViewHolder holder, Contact contact) {
        holder.displayName.setText(contact.getDisplayName());
        // because the ContactType is (TOSS, CONTACT), not show a data of friend-category.
        holder.friendCategory.setVisibility(View.GONE);

        Contact.PhoneNumber phoneNumber = contact.getPhoneNumber();
        // Both branches set visibility because a recycled row may still show the previous
        // contact's phone.
        if (phoneNumber != null) {
            holder.displayPhone.setVisibility(View.VISIBLE);
            holder.displayPhone.setText(phoneNumber.getNumber());
        } else {
            holder.displayPhone.setVisibility(View.GONE);
        }

        // display photo
        String photoThumbnailUri = contact.getPhotoThumbnailUri();
        // The same no-picture drawable shows while loading, for an empty URI and on failure.
        imageLoader.displayImage(photoThumbnailUri, holder.displayPhoto, imageOptions);

        // selected f/i toss
        if (checkedContactManager.isItemChecked(contact)) {
            // Set for checked and unchecked contacts alike, since a recycled row's toggle would
            // otherwise keep the previous row's state.
            holder.toggleButton.setChecked(true);
        } else {
            holder.toggleButton.setChecked(false);
        }
    }

    private View inflateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false gives the row its layout params while the
        // list adds the view itself.
        View view = inflater.inflate(R.layout.share_friend_item, parent, false);
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View targetView = convertView;
        Contact contact = getItem(position);
        ContactType contactType = contact.getContactType();

        FriendHeaderViewHolder holder;
        if (targetView == null) {
            targetView = inflateHeaderView(parent);
            holder = FriendHeaderViewHolder.valueOf(targetView);
            targetView.setTag(holder);
        } else {
            holder = (FriendHeaderViewHolder) targetView.getTag();
        }

        Resources resources = context.getResources();
        String categoryName = null;
        String categoryCount = null;
        // The count is the source list size, not a count of rows: with 3 TOSS friends and 5 local
        // contacts, positions 0 to 2 show the toss_friends header with 3 formatted by pretty_count
        // and positions 3 to 7 the contact_friends header with 5. Any other type leaves both texts
        // null.
        if (ContactType.TOSS == contactType) {
            categoryName = resources.getString(R.string.toss_friends);
            categoryCount = resources.getString(R.string.pretty_count, tossFriends.size());
        } else if (ContactType.CONTACTS == contactType) {
            categoryName = resources.getString(R.string.contact_friends);
            categoryCount = resources.getString(R.string.pretty_count, localContacts.size());
        }

        holder.categoryName.setText(categoryName);
        holder.categoryCount.setText(categoryCount);

        return targetView;
    }

    private View inflateHeaderView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.share_friend_section, parent, false);
        return view;
    }

    private DisplayImageOptions createContactDisplayImageOptions() {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.showImageOnLoading(R.drawable.frnd_prfl_nopic)
                .showImageForEmptyUri(R.drawable.frnd_prfl_nopic)
                .showImageOnFail(R.drawable.frnd_prfl_nopic)
                .cacheInMemory(true);
        return b.build();
    }

    @Override
    public long getHeaderId(int position) {
        Contact item = getItem(position);
        ContactType contactType = item.getContactType();
        // StickyListHeaders puts adjacent rows with equal ids under one header, and the
        // TOSS-then-local order keeps each type's rows adjacent.
        long headerId = contactType.getNumber();
        return headerId;
    }

    public boolean isHeaderShow() {
        return true;
    }

    /**
     * Replaces only the local contacts and keeps the stored TOSS friends; notices are off during
     * clear so the rebuild ends with a single notice from addAllFriends.
     */
    public void changeLocalContacts(List<Contact> localContacts) {
        setNotifyOnChange(false);
        clear();
        addAllFriends(this.tossFriends, localContacts);
    }

    public void changeTossFriends(List<Contact> tossFriends) {
        setNotifyOnChange(false);
        clear();
        addAllFriends(tossFriends, this.localContacts);
    }

    /**
     * Stores both sources, appends them TOSS first, then local, and notifies once at the end. It
     * does not clear, so calling it on a filled adapter appends to the existing rows; a null list
     * is stored but skipped by addAll.
     */
    public void addAllFriends(List<Contact> tossFriends, List<Contact> localContacts) {
        setNotifyOnChange(false);
        this.tossFriends = tossFriends;
        this.localContacts = localContacts;
        addAll(tossFriends);
        addAll(localContacts);
        notifyDataSetChanged();
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    private void clear() {
        synchronized (lockObject) {
            allFriends.clear();
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    private void addAll(Collection<Contact> friends) {
        if (friends != null) {
            synchronized (lockObject) {
                allFriends.addAll(friends);
            }
            if (notifyOnChange) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Turns per-call notices back on after any notice, including one sent from outside this
        // class.
        notifyOnChange = true;
    }

}
