/*
 * Holds one timeline row: a section key, its date, the media items shown in it and a dummy flag.
 * findItemViewType picks the row's layout from the dummy flag first and otherwise from the item
 * count.
 */
package com.linecorp.toss.ui;

import com.linecorp.toss.core.localmedia.LocalMediaItem;

import java.util.Date;
import java.util.List;

public class TossTimeLineRowItem {
    private final String sectionKey;
    private final List<LocalMediaItem> items;
    private final Date sectionDate;

    /**
     * Defaults to false; once set, findItemViewType returns DUMMY_TODAY whatever the item count
     * is.
     */
    private boolean dummy;

    /**
     * Matches the four types findItemViewType can return: DUMMY_TODAY, FULL_IMAGE, BISECT_IMAGE
     * and TRISECT_IMAGE.
     */
    public static final int ITEM_VIEW_TYPE_COUNT = 4;

    public TossTimeLineRowItem(final String sectionKey, final Date sectionDate, final List<LocalMediaItem> items) {
        this.sectionKey = sectionKey;
        this.sectionDate = sectionDate;

        // The list is kept as given, so getItems hands back this same list and getItemCount
        // follows any change made to it.
        this.items = items;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public Date getSectionDate() {
        return sectionDate;
    }

    public List<LocalMediaItem> getItems() {
        return this.items;
    }

    public int getItemCount() {
        return this.items.size();
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(final boolean dummy) {
        this.dummy = dummy;
    }

    /**
     * A dummy row wins before the count is read. Otherwise 1, 2 and 3 items map to full, bisect
     * and trisect. Any other size, for example 0 or 4 items, throws IllegalArgumentException.
     */
    public TossTimeLineImageType findItemViewType() {
        final TossTimeLineImageType result;

        if (this.isDummy()) {
            result = TossTimeLineImageType.DUMMY_TODAY;
        } else {
            final int size = this.getItemCount();
            if (size == 1) {
                result = TossTimeLineImageType.FULL_IMAGE;
            } else if (size == 2) {
                result = TossTimeLineImageType.BISECT_IMAGE;
            } else if (size == 3) {
                result = TossTimeLineImageType.TRISECT_IMAGE;
            } else {
                throw new IllegalArgumentException();
            }
        }

        return result;
    }
}
