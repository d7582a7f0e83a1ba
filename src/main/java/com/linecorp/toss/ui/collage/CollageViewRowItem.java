/*
 * Splits a flat media list into rows for a collage list and picks a row layout type from a
 * position. valueOf puts each item in its own row when there are fewer than four items; otherwise
 * it cuts the list into rows of three, and the last row may hold one or two.
 * findCollageViewItemType cycles positions through TYPE0, TYPE1, TYPE2, TYPE1 and maps the special
 * position -1 to TYPE3; each type carries an adapter view type and a layout resource.
 */
package com.linecorp.toss.ui.collage;

import com.linecorp.toss.R;

import java.util.ArrayList;
import java.util.List;

public class CollageViewRowItem {
    private List<CollageViewTossMediaItem> items;

    public CollageViewRowItem(List<CollageViewTossMediaItem> items) {
        this.items = items;
    }

    /**
     * Position -1 gives TYPE3; other positions use position % 4, for example 6 % 4 = 2 gives TYPE2
     * and 7 % 4 = 3 gives TYPE1; another negative position such as -2 yields -2 and falls through
     * to TYPE0.
     */
    public static CollageViewItemType findCollageViewItemType(int position) {

        CollageViewItemType collageViewItemType;

        if (position == -1) {
            collageViewItemType = CollageViewItemType.TYPE3;
        } else {
            int timeLineItemType = position % 4;
            collageViewItemType = (timeLineItemType == 0) ? CollageViewItemType.TYPE0 :
                    (timeLineItemType == 1) ? CollageViewItemType.TYPE1 :
                            (timeLineItemType == 2) ? CollageViewItemType.TYPE2 :
                                    (timeLineItemType == 3) ? CollageViewItemType.TYPE1 :
                                            CollageViewItemType.TYPE0;
        }

        return collageViewItemType;
    }

    public static List<CollageViewRowItem> valueOf(List<CollageViewTossMediaItem> collageViewTossMediaItemList) {

        CollageViewRowItem collageViewRowItem = null;
        List<CollageViewTossMediaItem> rowItem = null;
        List<CollageViewRowItem> collageViewRowItemList = new ArrayList<CollageViewRowItem>();

        // Short lists get one item per row, so three items make three rows of one each.
        if (collageViewTossMediaItemList.size() < 4) {
            for (CollageViewTossMediaItem each : collageViewTossMediaItemList) {
                rowItem = new ArrayList<CollageViewTossMediaItem>();
                rowItem.add(each);
                collageViewRowItem = new CollageViewRowItem(rowItem);
                collageViewRowItemList.add(collageViewRowItem);
            }
        } else {

            // Seven items trace as rows [0,1,2] and [3,4,5], each added when its third item
            // arrives, then row [6], added because index 6 is last.
            for (int i = 0; i < collageViewTossMediaItemList.size(); i++) {

                if ((i % 3) == 0) {
                    rowItem = new ArrayList<CollageViewTossMediaItem>();
                    collageViewRowItem = new CollageViewRowItem(rowItem);
                    rowItem.add(collageViewTossMediaItemList.get(i));
                } else if ((i % 3) == 1) {
                    rowItem.add(collageViewTossMediaItemList.get(i));
                } else if ((i % 3) == 2) {
                    rowItem.add(collageViewTossMediaItemList.get(i));
                    collageViewRowItemList.add(collageViewRowItem);
                }

                // Adds a partial last row; a last index with i % 3 == 2 was already added above,
                // so no row is added twice.
                if ((i % 3) != 2) {
                    if (i == (collageViewTossMediaItemList.size() - 1)) {
                        collageViewRowItemList.add(collageViewRowItem);
                    }
                }
            }
        }

        return collageViewRowItemList;
    }

    public List<CollageViewTossMediaItem> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Each constant pairs an adapter view type number with a row layout resource and a description
     * string.
     */
    public static enum CollageViewItemType {
        TYPE0(0, R.layout.collage_view_item_image_type0, "이미지1개"),
        TYPE1(1, R.layout.collage_view_item_image_type1, "이미지2개"),
        TYPE2(2, R.layout.collage_view_item_image_type2, "이미지3개"),
        TYPE3(3, R.layout.collage_view_item_image_type3, "이미지 4개 이하");

        private final int itemViewType;
        private final int layoutResourceId;
        private final String description;

        private CollageViewItemType(int itemViewType, int layoutResourceId, String description) {
            this.itemViewType = itemViewType;
            this.layoutResourceId = layoutResourceId;
            this.description = description;
        }

        public int getItemViewType() {
            return itemViewType;
        }

        public int getLayoutResourceId() {
            return layoutResourceId;
        }

        public String getDescription() {
            return description;
        }
    }
}
