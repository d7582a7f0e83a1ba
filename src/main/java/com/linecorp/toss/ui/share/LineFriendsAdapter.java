/*
 * Feeds a sticky-header list of LINE contacts: favorites, then groups, then other friends, joined
 * into one backing list that rows and headers read by position. Callers replace all three sources
 * through addAllFriends, or one at a time through the change methods, each ending in a single
 * data-change notice. Rows show name, optional phone, a thumbnail whose placeholder depends on
 * whether the contact is a group, and a toggle mirroring CheckedContactManager. Headers are keyed
 * by contact type, with starred contacts pulled into a favorites section, and show the size of the
 * matching source list.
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

public class LineFriendsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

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
     * Group rows get a group placeholder drawable instead of the person one.
     */
    private final DisplayImageOptions lineGroupImageOptions;

    /**
     * lineFavorites, then lineGroups, then lineFriends; every position the list asks for indexes
     * into this list.
     */
    private List<Contact> allFriends;
    private List<Contact> lineFavorites;
    private List<Contact> lineFriends;
    private List<Contact> lineGroups;

    public LineFriendsAdapter(Context context) {
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        this.checkedContactManager = CheckedContactManager.getInstance();
        imageOptions = createProfileDisplayImageOptions();
        lineGroupImageOptions = createLineGroupProfileDisplayImageOptions();
        allFriends = new ArrayList<>();
        // Sources start empty so a change call made before addAllFriends joins the new list with
        // two empty ones.
        lineFavorites = Collections.emptyList();
        lineFriends = Collections.emptyList();
        lineGroups = Collections.emptyList();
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
        if (targetView == null) {
            targetView = inflateView(parent);
            // Only a freshly inflated row builds a holder; a recycled row brings its holder back
            // through the tag.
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
        // because the ContactType is (LINE, LINE_GROUP), not show a data of friend-category.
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
        // Group contacts load with the group placeholder options and all others with the person
        // ones, so a failed or empty group image still looks like a group.
        if (ContactType.LINE_GROUP == contact.getContactType()) {
            imageLoader.displayImage(photoThumbnailUri, holder.displayPhoto, lineGroupImageOptions);
        } else {
            imageLoader.displayImage(photoThumbnailUri, holder.displayPhoto, imageOptions);
        }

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
        // The label follows the row's own type and star flag, while the count is the size of the
        // source list. If the favorites list holds 2 starred contacts, groups 1 and friends 4
        // unstarred ones, rows 0 and 1 show favorites with 2, row 2 line_groups with 1, and rows 3
        // to 6 friend with 4. Any other type leaves both texts null.
        if (ContactType.LINE == contactType) {
            if (contact.isStarred()) {
                categoryName = resources.getString(R.string.favorites);
                categoryCount = resources.getString(R.string.pretty_count, lineFavorites.size());
            } else {
                categoryName = resources.getString(R.string.friend);
                categoryCount = resources.getString(R.string.pretty_count, lineFriends.size());
            }
        } else if (ContactType.LINE_GROUP == contactType) {
            categoryName = resources.getString(R.string.line_groups);
            categoryCount = resources.getString(R.string.pretty_count, lineGroups.size());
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

    private DisplayImageOptions createProfileDisplayImageOptions() {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.showImageOnLoading(R.drawable.frnd_prfl_nopic)
                .showImageForEmptyUri(R.drawable.frnd_prfl_nopic)
                .showImageOnFail(R.drawable.frnd_prfl_nopic)
                .cacheInMemory(true);
        return b.build();
    }

    private DisplayImageOptions createLineGroupProfileDisplayImageOptions() {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        // Every load state falls back to the group no-picture drawable; images are cached in
        // memory.
        b.showImageOnLoading(R.drawable.frnd_prfl_nopic_group)
                .showImageForEmptyUri(R.drawable.frnd_prfl_nopic_group)
                .showImageOnFail(R.drawable.frnd_prfl_nopic_group)
                .cacheInMemory(true);
        return b.build();
    }

    @Override
    public long getHeaderId(int position) {
        Contact item = getItem(position);
        // Starred rows take the LINE_FAVORITES id whatever their own type, so they share one
        // header apart from unstarred LINE rows, which keep their type's id; the join order keeps
        // each section's rows adjacent.
        if (item.isStarred()) {
            return ContactType.LINE_FAVORITES.getNumber();
        }
        ContactType contactType = item.getContactType();
        long headerId = contactType.getNumber();
        return headerId;
    }

    public boolean isHeaderShow() {
        return true;
    }

    /**
     * Replaces only the favorites and keeps the stored groups and friends; notices are off during
     * clear so the rebuild ends with a single notice from addAllFriends.
     */
    public void changeLineFavorites(List<Contact> lineFavorites) {
        setNotifyOnChange(false);
        clear();
        addAllFriends(lineFavorites, this.lineGroups, this.lineFriends);
    }

    public void changeLineGroups(List<Contact> lineGroups) {
        setNotifyOnChange(false);
        clear();
        addAllFriends(this.lineFavorites, lineGroups, this.lineFriends);
    }

    public void changeLineFriends(List<Contact> lineFriends) {
        setNotifyOnChange(false);
        clear();
        addAllFriends(this.lineFavorites, this.lineGroups, lineFriends);
    }

    /**
     * Stores all three sources, appends them favorites, groups, friends, and notifies once at the
     * end. It does not clear, so calling it on a filled adapter appends to the existing rows; a
     * null list is stored but skipped by addAll.
     */
    public void addAllFriends(List<Contact> lineFavorites, List<Contact> lineGroups, List<Contact> lineFriends) {
        setNotifyOnChange(false);
        this.lineFavorites = lineFavorites;
        this.lineGroups = lineGroups;
        this.lineFriends = lineFriends;
        addAll(lineFavorites);
        addAll(lineGroups);
        addAll(lineFriends);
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
