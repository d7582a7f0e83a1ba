/*
 * Pairs timeline row kinds with the integer view types an adapter reports. The values run 0 to 3
 * without gaps, as adapter view types must lie in a contiguous range starting at 0.
 */
package com.linecorp.toss.ui;

public enum TossTimeLineImageType {

    DUMMY_TODAY(0),
    FULL_IMAGE(1),
    BISECT_IMAGE(2),
    TRISECT_IMAGE(3);

    private final int itemViewType;

    private TossTimeLineImageType(int itemViewType) {
        this.itemViewType = itemViewType;
    }

    public int getItemViewTypeForAdapter() {
        return this.itemViewType;
    }

}
