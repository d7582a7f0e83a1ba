/*
 * Caches the two text views of a section header row, built once by valueOf when the header is
 * inflated and kept as the view's tag, so a recycled header can be refilled without searching its
 * views again.
 */
package com.linecorp.toss.ui.share;

import android.view.View;
import android.widget.TextView;

import com.linecorp.toss.R;

public class FriendHeaderViewHolder {

    public TextView categoryName;

    public TextView categoryCount;

    public static FriendHeaderViewHolder valueOf(View view) {
        FriendHeaderViewHolder holder = new FriendHeaderViewHolder();
        holder.categoryName = (TextView) view.findViewById(R.id.share_friend_list_group_name);
        holder.categoryCount = (TextView) view.findViewById(R.id.share_friend_list_group_count);
        return holder;
    }
}
