/*
 * Turns time-grouped media sections into list rows of up to three items for the timeline. Each
 * section yields a first row holding the leftover count, then full rows of three, and every row
 * keeps its section's key and date.
 */
package com.linecorp.toss.ui;

import com.linecorp.toss.core.clustering.TimeGroupedItem;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.util.PagingCalculator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeLineRowItemCreator {

    public List<TossTimeLineRowItem> createRowItem(List<TimeGroupedItem> timeGroupedItems) {
        return createRowItem(timeGroupedItems, false);
    }

    /**
     * showDummyToday marks only the first row of the first section as a dummy.
     */
    public List<TossTimeLineRowItem> createRowItem(List<TimeGroupedItem> timeGroupedItems, boolean showDummyToday) {
        final List<TossTimeLineRowItem> rowItems = new ArrayList<>();
        int groupCount = timeGroupedItems.size();
        for (int i = 0; i < groupCount; i++) {
            TimeGroupedItem each = timeGroupedItems.get(i);

            int itemSize = each.getItemSize();
            String sectionKey = each.getSectionKey();
            Date sectionDate = each.getSectionDate();
            // The loop below reads indices up to consumedItemCount + 3*(rowCount-1) - 1. For
            // example, 7 items give a remainder of 1, a first row of item 0, and further rows of
            // 1-3 and 4-6, so rowCount must be 3 for every item to be used once.
            int rowCount = PagingCalculator.calculateTotalPageCount(itemSize, 3);

            // the first row takes the remainder, every further row holds three items
            int remainderCount = itemSize % 3;
            List<LocalMediaItem> items = each.getItems();

            int consumedItemCount = 0;
            List<LocalMediaItem> firstRowItems = new ArrayList<>();
            // With an exact multiple of three, the first row takes three items. A section of 0
            // items still adds one empty first row.
            if (remainderCount == 0) {
                if (itemSize > 0) {
                    firstRowItems.add(items.get(0));
                    consumedItemCount++;
                }
                if (itemSize > 1) {
                    firstRowItems.add(items.get(1));
                    consumedItemCount++;
                }
                if (itemSize > 2) {
                    firstRowItems.add(items.get(2));
                    consumedItemCount++;
                }
            } else if (remainderCount == 1) {
                firstRowItems.add(items.get(0));
                consumedItemCount++;
            } else if (remainderCount == 2) {
                firstRowItems.add(items.get(0));
                firstRowItems.add(items.get(1));
                consumedItemCount += 2;
            }

            TossTimeLineRowItem firstRow = new TossTimeLineRowItem(sectionKey, sectionDate, firstRowItems);
            if (i == 0 && showDummyToday) {
                firstRow.setDummy(true);
            }
            rowItems.add(firstRow);

            // Starts right after the items placed in the first row. For example, with 8 items the
            // first row is 0-1 and the next rows start at 2 and 5.
            for (int elseRowIndex = 0; elseRowIndex < rowCount - 1; elseRowIndex++) {
                List<LocalMediaItem> medias = new ArrayList<>();

                medias.add(items.get(elseRowIndex * 3 + consumedItemCount));
                medias.add(items.get(elseRowIndex * 3 + 1 + consumedItemCount));
                medias.add(items.get(elseRowIndex * 3 + 2 + consumedItemCount));

                rowItems.add(new TossTimeLineRowItem(sectionKey, sectionDate, medias));
            }
        }
        return rowItems;
    }

}
