/*
 * Caches the child views of one friend row so the friends adapters can refill a recycled row by
 * field access instead of repeated lookups. valueOf finds each view by id once, when the adapters
 * inflate share_friend_item, and they store the holder as the row's tag; an id absent from the
 * given view leaves that field null.
 */
package com.linecorp.toss.ui.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;

public class FriendItemViewHolder {

    public TextView displayName;

    public TextView displayPhone;

    public TextView lineGroupMark;

    public ImageView displayPhoto;

    public ImageView friendCategory;

    public ToggleButton toggleButton;

    public static FriendItemViewHolder valueOf(View view) {
        FriendItemViewHolder holder = new FriendItemViewHolder();
        holder.displayName = (TextView) view.findViewById(R.id.share_friend_list_friend_name);
        holder.displayPhone = (TextView) view.findViewById(R.id.share_friend_list_friend_phone);
        holder.lineGroupMark = (TextView) view.findViewById(R.id.share_friend_list_line_group_mark);
        holder.displayPhoto = (ImageView) view.findViewById(R.id.share_friend_list_friend_photo);
        holder.friendCategory = (ImageView) view.findViewById(R.id.share_friend_list_category_image);
        holder.toggleButton = (ToggleButton) view.findViewById(R.id.share_selected_friend_toggle);
        return holder;
    }
}
